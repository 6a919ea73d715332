/*
 * Describes a drawer row holding a Spinner fed by an ItemListSpinnerAdapter. bind stores the
 * adapter and the wanted selection, and getView applies them to the spinner each time it builds or
 * reuses the row. User picks update the stored position and go to an optional SelectionListener.
 */
package sollerix.lib.drawer;

import sollerix.lib.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

public class SpinnerItem extends ListItem {

    private final int layoutRes = R.layout.list_item_nav_tracking_type;
    private Spinner spinner;
    private ItemListSpinnerAdapter adapter;
    /**
     * -1 means there is no selection to apply.
     */
    private int selectedPosition = -1;
    private SelectionListener listener;

    public SpinnerItem(final ItemListSpinnerAdapter adapter, final int selectedPosition) {
        super();
        // The spinner does not exist yet, so bind only stores the values until getView runs.
        bind(adapter, selectedPosition);
        this.selectedPosition = selectedPosition;
    }

    private void updateSpinner(final int selectPosition) {
        // This needs both an adapter and a spinner; otherwise nothing changes, and the callers
        // store the position themselves.
        if (null != adapter && null != spinner) {
            spinner.setAdapter(adapter);
            // Negative positions skip setSelection, and any exception setSelection throws is
            // swallowed.
            if (selectPosition >= 0) {
                try {
                    spinner.setSelection(selectPosition);
                } catch (Exception x) {
                    // suppress
                }
            }
            selectedPosition = selectPosition;

            // A new listener is attached on every getView call, replacing the previous one.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                    onSpinnerSelected(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // ignore
                }
            });
        }
    }

    private void onSpinnerSelected(final int selectionIndex) {
        selectedPosition = selectionIndex;
        if (null != listener)
            listener.onItemChosen(adapter, selectionIndex);
    }

    @Override
    public long getItemId() {
        return R.id.action_sep;
    }

    @Override
    public View getView(Context context, int position, View view, ViewGroup parent) {
        if (null == view || view.getId() != layoutRes) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(layoutRes, null);
        }
        spinner = (Spinner) view.findViewById(R.id.spinData);
        // Reapplies the stored position, so the row keeps the last choice whenever the list
        // redraws it; for example, bind(adapter, 2) before display selects index 2 here.
        updateSpinner(selectedPosition);

        return view;
    }

    public void bind(final ItemListSpinnerAdapter adapter, final int selection) {
        this.adapter = adapter;
        updateSpinner(selection);
        this.selectedPosition = selection;
    }

    public void setSelectionListener(final SelectionListener selectionListener) {
        this.listener = selectionListener;
    }

    public interface SelectionListener {

        void onItemChosen(final ItemListSpinnerAdapter adapter, final int selectedPosition);
    }
}

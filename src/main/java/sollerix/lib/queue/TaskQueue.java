/*
 * Keeps a single static list of tasks that can be stopped, limiting how many finished ones are
 * kept. init must run before add or the other methods, since they use the list without a null
 * check; only clear tolerates a missing list. Tasks are matched by class, not by identity, both
 * when deduplicating and when removing. Adding an active task stops and drops all inactive ones.
 */
package sollerix.lib.queue;

import java.util.ArrayList;

public class TaskQueue {
	public interface Task {
		public abstract void stop();
		public abstract boolean isActive();
	}
	
	private static ArrayList<Task> tasks;
	
	public static void init() {
		tasks = new ArrayList<Task>();
	}
	
	// a task of the same class as the last queued one is not added again
	public static synchronized void add(Task task) {
		// Only the last entry is compared, so equal classes further back can still be added.
		if (tasks.size() > 0) {
			Task pt = tasks.get(tasks.size() - 1);
			if (pt.getClass() == task.getClass()) {
				return;
			}
		}
		
		tasks.add(task);
		if (task.isActive()) {
			purgeInactive();
		}
		else if (countInactive() >= 5) {
			removeFirstInactive();
		}
	}
	
	public static synchronized int countInactive() {
		int count = 0;
		for (Task task : tasks) {
			count += task.isActive() ? 0 : 1;
		}
		return count;
	}
	
	/**
	 * Removes the first queued task whose class matches, which need not be the instance passed in.
	 */
	public static synchronized void remove(Task task) {
		int pos = -1;
		for (int i = 0; i < tasks.size(); i++) {
			Task t = tasks.get(i);
			if (t.getClass() == task.getClass()) {
				pos = i;
				break;
			}
		}
		if (pos >= 0) {
			tasks.remove(pos);
		}
	}
	
	public static synchronized void removeFirstInactive() {
		int pos = -1;
		for (int i = 0; i < tasks.size(); i++) {
			if (!tasks.get(i).isActive()) {
				pos = i;
				break;
			}
		}
		if (pos >= 0) {
			tasks.remove(pos);
		}
	}
	
	/**
	 * Stops each inactive task as it is dropped, keeping active ones in their original order.
	 */
	public static synchronized void purgeInactive() {
		ArrayList<Task> newTasks = new ArrayList<Task>();
		for (int i = 0; i < tasks.size(); i++) {
			Task task = tasks.get(i);
			if (task.isActive()) {
				newTasks.add(task);
			}
			else {
				task.stop();
			}
		}
		tasks.clear();
		tasks = newTasks;
	}
	
	public static synchronized void clear() {
		if (tasks != null) {
			tasks.clear();
			tasks = new ArrayList<Task>();
		}
	}
}

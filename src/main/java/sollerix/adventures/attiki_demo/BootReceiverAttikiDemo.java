package sollerix.adventures.attiki_demo;

//----------------------------------------------------------------------------------------------------------------------
public class BootReceiverAttikiDemo
		extends sollerix.lib.BootReceiver {
	
}
// class BootReceiverAttikiDemo
//----------------------------------------------------------------------------------------------------------------------

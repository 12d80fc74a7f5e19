package tim.mkgmapgui;

/**
 * Runnable class to poll a thread and call back to inform its owner that
 * the thread has finished.
 */
public class ThreadPoller implements Runnable {
	/** Owner object */
	private GuiController _controller = null;
	
	/** Thread to be monitored */
	private Thread _thread = null;
	
	/**
	 * Initialise the poller with a controller and monitored thread.
	 * @param controller controller to inform with the thread has finished
	 * @param thread thread to be monitored
	 */
	public ThreadPoller(GuiController controller, Thread thread) {
		_controller = controller;
		_thread = thread;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// Runs on its own thread, so operationComplete is called on this thread and not on the
		// Swing event thread.
		boolean finished = false;
		while (!finished) {
			try {
				// Checks every two seconds, so completion is seen up to two seconds late;
				// interrupts are ignored and polling continues.
				Thread.sleep(2000);
			}
			catch (InterruptedException ie) { }
			
			finished = _thread.getState() == Thread.State.TERMINATED;
		}
		
		// finished - inform controller
		_controller.operationComplete();
	}
}

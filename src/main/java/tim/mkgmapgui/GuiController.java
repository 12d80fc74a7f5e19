package tim.mkgmapgui;

/**
 * Simple interface used for getting information on the operation.
 */
public interface GuiController {
    /**
     * Called by ThreadPoller once the monitored operation thread has terminated.
     */
    public void operationComplete();
}

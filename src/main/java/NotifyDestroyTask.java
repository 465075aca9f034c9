import java.util.TimerTask;

/**
 * <p>Timer task used to exit from the browser.</p>
 */
class NotifyDestroyTask extends TimerTask {
	private final Core owner;
	
    private NotifyDestroyTask(Core owner) {
    	this.owner = owner;
    }
    
    public void run() {
    	// Calls notifyDestroyed directly, so destroyApp is not invoked first.
    	owner.midlet.notifyDestroyed();
    }

    NotifyDestroyTask(Core owner, DummyTag tag) {
    	this(owner);
    }
}

/*
 * Stand-in for the us.ba3.me map renderer (not served): a worker of a TileFactory. startTile runs
 * doWork on a thread of its own, then hands the request back through factory.finishTile.
 */
package us.ba3.me.virtualmaps;

public abstract class TileWorker {

	protected TileFactory factory;
	private volatile boolean busy = false;

	public void setFactory(TileFactory factory) {
		this.factory = factory;
	}

	public boolean isBusy() {
		return busy;
	}

	public void startTile(final TileProviderRequest request) {
		busy = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					doWork(request);
				} finally {
					// Free before finishTile, which hands this worker the next request.
					busy = false;
					factory.finishTile(request);
				}
			}
		}, "TileWorker").start();
	}

	/** Fills the request (responseType and the tiles' files or images); runs off the UI thread. */
	public abstract void doWork(TileProviderRequest request);
}

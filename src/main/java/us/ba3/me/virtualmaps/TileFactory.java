/*
 * Schedules tile requests onto a pool of TileWorkers on behalf of a MapView. requestTile drops
 * queued requests the map view no longer needs, appends the new one, and gives one request to each
 * idle worker. finishTile reports a result back to the map view and refills idle workers. Requests
 * are taken from the end of the list, so the newest is served first. The synchronized methods
 * share the factory's lock, which guards tileRequests.
 */
package us.ba3.me.virtualmaps;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import us.ba3.me.MapView;

public class TileFactory implements BackgroundTileProvider{
	
	private static String TAG = "TileFactory";
	
	protected MapView mapView;
	volatile List<TileProviderRequest> tileRequests = new ArrayList<TileProviderRequest>();
	
	List<TileWorker> workers = new ArrayList<TileWorker>();
	
	public TileFactory(MapView mapView) 
	{
		this.mapView = mapView;
	}
	
	/**
	 * Runs under the same lock as requestTile, so the queue cannot change while it is scanned;
	 * removing through the iterator avoids a ConcurrentModificationException.
	 */
	public synchronized void deleteStaleRequests()
	{
		// keep this fast. it is called before every tile is queued.
		int deleteCount = 0;
		TileProviderRequest request;
		
		Iterator<TileProviderRequest> it = tileRequests.iterator();
		while(it.hasNext())
		{
			request = it.next();
					
			if (mapView.tileIsNeeded(request) == false) {
				it.remove();
				deleteCount++;
			}
		}
		
		if (deleteCount > 0) {
			Log.w(TAG, "Deleted " + deleteCount + " stale requests.");
		}
	}

	protected synchronized TileProviderRequest getNextRequest()
	{
		if (tileRequests.size() == 0)
		{
			return null;
		}
		TileProviderRequest request;
		
		try
		{
			// Removing the last element serves the most recent request first.
			request = tileRequests.remove(tileRequests.size() - 1);
		
		} catch (Exception ex) {
			Log.w(TAG, "Exception occurred trying get next request on list!!!!!!!!!!!!!");
			request = null;
		}
			
		return request;
	}
	
	private synchronized void queueWork()
	{
		// With no workers, requests stay queued until a worker is added and further work arrives.
		if (workers.size() == 0) {
			Log.w(TAG, "There are no TileWorkers");
		}
		if (tileRequests.size() == 0) {
			return;
		}
		
		for (TileWorker worker : workers) {
			
			if (worker.isBusy() == false) {
				TileProviderRequest request = getNextRequest();
				if (request != null)
				{
					worker.startTile(request);
				} else {
					
					// No more requests.
					return;
				}
			}
		}
	}
	
	/* Interface implementation */
	
	@Override
	public synchronized void requestTile(TileProviderRequest request) 
	{
		this.deleteStaleRequests();
		tileRequests.add(request);
		queueWork();

	}
	
	
	/* Public methods */
	public void addWorker(TileWorker worker)
	{
		// Link the worker back to this factory before queueWork can hand it tiles.
		worker.setFactory(this);
		workers.add(worker);
	}
	
	/** Children should call this when tile download is complete */
	public void finishTile(TileProviderRequest request)
	{
		mapView.tileLoadComplete(request);
		
		// Start more tiles.
		queueWork();
	}
	

}

/*
 * Performs a traceroute by running the system ping command once per hop with a growing TTL, one
 * ExecutePingAsyncTask per hop. Each task pings, parses the responding address and time, resolves
 * the address to a host name, and appends a line to tracerouteResult. Its onPostExecute then
 * starts the next hop. Once the responder matches the target address parsed on hop 1, it instead
 * jumps straight to maxHops. Every ping also starts a TimeOutAsyncTask that schedules, on the main
 * thread, a 30-second callback delivering the collected text to onTracerouteEvents. The listener
 * must be set before executeTraceroute, because it is called without a null check.
 */
package com.rallerio.android.firestorm.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;

public class TracerouteWithPing {
	
	private static final String TAG = "ED.Firestorm";
	
	private static final String ANAME = "TracerouteWithPing";
	private static final String PING = "PING";
	private static final String FROM_PING = "From";
	private static final String SMALL_FROM_PING = "from";
	private static final String EXCEED_PING = "exceed";
	private static final String UNREACHABLE_PING = "100%";
	private static final String PARENTHESE_OPEN_PING = "(";
	private static final String PARENTHESE_CLOSE_PING = ")";
	private static final String TIME_PING = "time=";
	private static final String NO_CONNECTIVIY = "NO CONNECTIVIY";
	/**
	 * Milliseconds, passed to postDelayed.
	 */
	private static final int TIMEOUT = 30000;

	/**
	 * Current hop number, starting at 1; it is passed to ping -t and compared with maxHops.
	 */
	private int ttl;
	/**
	 * Count of hop tasks whose onPostExecute completed; the timeout callback compares it with its
	 * hop number.
	 */
	private int finishedTasks;
	private String urlToPing;
	private String ipToPing;
	/**
	 * Milliseconds from ping start until the last line containing "From" or "from" was read; used
	 * as the hop time when no "time=" value is parsed.
	 */
	private float elapsedTime;
	private Context context;
	private TracerouteContainer latestTrace;
	private StringBuilder tracerouteResult;
	private Handler handlerTimeout;
	/**
	 * Static, so it is shared by all instances; each new timeout removes the previous one before
	 * posting.
	 */
	private static Runnable runnableTimeout;

	public interface OnTracerouteEvents {
		void onTracerouteFinished(String url, String result);
	}

	public OnTracerouteEvents onTracerouteEvents;

	public TracerouteWithPing(Context context) {
		this.context = context;
		tracerouteResult = new StringBuilder();
	}

	/**
	 * Resets the hop state and the collected lines and starts hop 1; maxHops caps how far ttl may go.
	 */
	public void executeTraceroute(String urlToPing, int maxHops) {
		ttl = 1;
		finishedTasks = 0;
		tracerouteResult.setLength(0);
		this.urlToPing = urlToPing;
		new ExecutePingAsyncTask(maxHops).execute();
	}

	public void setOnTracerouteEvents(OnTracerouteEvents onTracerouteEvents) {
		this.onTracerouteEvents = onTracerouteEvents;
	}

	// Parse Ping (ping from an unreacheable host)
	// From xxx.xxx.xxx.xxx (xxx.xxx.xxx.xxx) icmp_seq=1 Time to live exceeded
	// From xxx.xxx.xxx.xxx: icmp_seq=1 Time to live exceeded
	// From xxx.xxx.xxx.xxx icmp_seq=1 Time to live exceeded
	// Parse Ping (ping from a reacheable host)
	// PING xxx.xxx.xxx.xxx (xxx.xxx.xxx.xxx) 56(84) bytes of data.\n64 bytes from xxx.xxx.xxx.xxx: icmp_seq=1 ttl=56 time=146 ms\n
	private String parseIpFromPing(String result) {
		String ip;
		if (result.contains(FROM_PING)) {
			String target = result.substring(result.indexOf(FROM_PING) + 5);
			if (target.contains(PARENTHESE_OPEN_PING)) {
				ip = target.substring(target.indexOf(PARENTHESE_OPEN_PING) + 1,
						target.indexOf(PARENTHESE_CLOSE_PING));
			} else {
				target = target.substring(0, target.indexOf("\n"));
				if (target.contains(":")) {
					ip = target.substring(0, target.indexOf(":"));
				} else {
					ip = target.substring(0, target.indexOf(" "));
				}
			}
		} else {
			ip = result.substring(result.indexOf(PARENTHESE_OPEN_PING) + 1,
					result.indexOf(PARENTHESE_CLOSE_PING));
		}
		return ip;
	}

	// Parse the IP of the pinged host from the PING header line
	// PING xxx.xxx.xxx.xxx (xxx.xxx.xxx.xxx) 56(84) bytes of data.\n64 bytes
	// from xxx.xxx.xxx.xxx: icmp_seq=1 ttl=56 time=146 ms\n
	private String parseIpToPingFromPing(String result) {
		String ip = "";
		if (result.contains(PING)) {
			// The first parenthesized text in ping output is the resolved target address on the
			// header line.
			ip = result.substring(result.indexOf(PARENTHESE_OPEN_PING) + 1,
					result.indexOf(PARENTHESE_CLOSE_PING));
		}
		return ip;
	}

	// Parse the round-trip time from the "time=" field of a ping reply
	// 64 bytes from xxx.xxx.xxx.xxx: icmp_seq=1 ttl=56 time=18.6 ms\n
	private String parseTimeFromPing(String result) {
		String time = "";
		if (result.contains(TIME_PING)) {
			// "time=" is 5 characters, so "time=18.6 ms" gives "18.6".
			String target = result.substring(result.indexOf(TIME_PING) + 5);
			time = target.substring(0, target.indexOf(" "));
		}
		return time;
	}

	private class ExecutePingAsyncTask extends AsyncTask<Void, Void, String> {
		/**
		 * Set only by the timeout callback; it makes onPostExecute report CANCELED instead of
		 * continuing the chain.
		 */
		private boolean isCancelled;
		private int maxHops;

		public ExecutePingAsyncTask(int maxHops) {
			super();
			this.maxHops = maxHops;
		}

		public void setCancelled(boolean isCancelled) {
			this.isCancelled = isCancelled;
		}

		@Override
		protected String doInBackground(Void... params) {
			Thread.currentThread().setName("EDF$ExecutePingAsyncTask");

			String pingResult = "";
			if (hasConnectivity()) {
				try {
					pingResult = launchPing(urlToPing);
					String ip = parseIpFromPing(pingResult);
					TracerouteContainer tr;
					// "100%" loss without an "exceed" line means no reply at all; the hop is
					// recorded unreachable with the elapsed time.
					if (pingResult.contains(UNREACHABLE_PING) && !pingResult.contains(EXCEED_PING)) {
						// Host unreacheable
						tr = new TracerouteContainer("", ip, elapsedTime, false);
					} else {
						// ttl equals maxHops only on the last task, after the target was reached
						// or the cap hit. A missing "time=" (a router still answering "exceeded")
						// gives "", and the elapsed time is used as on the other hops.
						if (ttl == maxHops) {
							// Host reacheable
							String time = parseTimeFromPing(pingResult);
							tr = new TracerouteContainer("", ip, time.length() > 0 ? Float.parseFloat(time) : elapsedTime, true);
						} else {
							// Ping returns that time to live (TTL) is exceeded
							tr = new TracerouteContainer("", ip, elapsedTime, true);
						}
					}
					InetAddress addr = InetAddress.getByName(tr.getIp());
					String hostname = addr.getHostName();
					String cname = addr.getCanonicalHostName();
					tr.setHostname(hostname);
					latestTrace = tr;
					String traceToAdd = cname + (!cname.equals(tr.getIp()) ? (" [" + tr.getIp() + "]") : "")
							+ " (" + (int) tr.getMs() + " ms)";
					tracerouteResult.append(traceToAdd + "\n");
					Log.d(TAG, "TracerouteWithPing.ExecutePingAsyncTask." + tr.toOneLiner());
				} catch (Exception e) {
					// An empty result makes onPostExecute start no further hop.
					return "";
				}
			} else {
				return NO_CONNECTIVIY;
			}
			return pingResult;
		}

		private String launchPing(String url) throws Exception {
			// One packet (-c 1) with the current TTL (-t); the target is appended after the
			// trailing space.
			String cmd = String.format("ping -c 1 -t %d ", ttl);

			long startTime = System.nanoTime();
			elapsedTime = 0;
			// Started per hop, so the 30-second window restarts each time a hop begins.
			new TimeOutAsyncTask(this,ttl).execute();
			Process p = Runtime.getRuntime().exec(cmd + url);
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String txt = "";
			String lastLine;
			while ((lastLine = br.readLine()) != null) {
				txt += lastLine + "\n";
				if (lastLine.contains("From") || lastLine.contains(SMALL_FROM_PING)) {
					elapsedTime = (System.nanoTime() - startTime)/1000000f;
				}
			}
			p.destroy();
			// No output at all becomes an exception, so doInBackground returns "".
			if (txt.equals("")) {
				throw new IllegalArgumentException();
			}
			// Only hop 1 records the target address, which later hops compare against.
			if (ttl == 1) {
				ipToPing = parseIpToPingFromPing(txt);
			}
			return txt;
		}

		@Override
		protected void onPostExecute(String result) {

			if(!isCancelled) {
				try {
					// An empty result or NO_CONNECTIVIY starts no further hop.
					if (result.length() > 0 && !result.equals(NO_CONNECTIVIY)) {
						// Example with maxHops 30: if the target answers at ttl 8, ttl becomes 30
						// and one more task reads the "time=" value. That task then finds ttl
						// equal to maxHops and stops the chain.
						if (latestTrace != null && latestTrace.getIp().equals(ipToPing)) {
							// Reacehable host reached
							if (ttl < maxHops) {
								ttl = maxHops;
								new ExecutePingAsyncTask(maxHops).execute();
							}
						} else {
							// Reacheable host still not found
							if (ttl < maxHops) {
								ttl++;
								new ExecutePingAsyncTask(maxHops).execute();
							}
						}
					}
					finishedTasks++;
				} catch (Exception e) {
				}

				// On lost connectivity the listener is told at once; otherwise results reach it
				// only through the timeout callback.
				if (result.equals(NO_CONNECTIVIY)) {
					Log.d(TAG, "TracerouteWithPing.ExecutePingAsyncTask: " + NO_CONNECTIVIY);
					onTracerouteEvents.onTracerouteFinished(urlToPing, result);
				}
			} else {
				Log.d(TAG, "TracerouteWithPing.ExecutePingAsyncTask: CANCELED");
				onTracerouteEvents.onTracerouteFinished(urlToPing, "CANCELED");
			}
			super.onPostExecute(result);
		}

		private void onException(Exception e) {
			finishedTasks++;
		}
	}

	/**
	 * Its background step does nothing; onPostExecute runs on the main thread, so the Handler
	 * created there posts to that thread.
	 */
	private class TimeOutAsyncTask extends AsyncTask<Void, Void, Void> {
		private int ttlTask;
		private ExecutePingAsyncTask task;

		public TimeOutAsyncTask(ExecutePingAsyncTask task,int ttlTask) {
			super();
			this.task = task;
			this.ttlTask = ttlTask;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void nothing) {
			if (handlerTimeout == null) {
				handlerTimeout = new Handler();
			}
			// Removing the earlier runnable leaves only the latest hop's timer, so delivery
			// happens 30 seconds after the last hop started.
			if(runnableTimeout!=null){
				handlerTimeout.removeCallbacks(runnableTimeout);
			}
			runnableTimeout = new Runnable() {
				public void run() {
					Log.d(TAG, "TracerouteWithPing.TimeOutAsyncTask.Timeout");
					if (task != null) {
						Log.e(TAG, "TracerouteWithPing.Error: ttlTask=" + ttlTask + " finishedTasks="
								+ finishedTasks + " cancel=" + (task.getStatus() != AsyncTask.Status.FINISHED));
						// A hop still running is cancelled, so it starts no further hop; the
						// listener is called with the collected lines either way.
						if (task.getStatus() != AsyncTask.Status.FINISHED) {
							task.setCancelled(true);
							task.cancel(true);
						}
					}
					Log.d(TAG, "TracerouteWithPing.TracerouteFinished");
					onTracerouteEvents.onTracerouteFinished(urlToPing, tracerouteResult.toString());
				}
			};
			// 30 seconds to finish all the pings, after 30 seconds results will
			// be ready
			handlerTimeout.postDelayed(runnableTimeout, TIMEOUT);
			super.onPostExecute(nothing);
		}
	}

	public boolean hasConnectivity() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// True only when an active network exists and reports itself connected.
		return networkInfo != null && networkInfo.isConnected();
	}
}

/*
 * Runs queued web-service calls on a background thread and shows a loading screen or a message
 * dialog while they run. Callers queue one or more service paths with parameters through
 * addRequest, call connect to open the HTTP connection, create the worker and build the loading
 * screen, and then run the object as a Runnable. run needs the worker that connect creates. It
 * hands the merged parameters to a ServiceConnection, polls it, and records the outcome in state
 * and retCode. paint, setFrame and keyEvent read state to choose which screen to draw or feed keys
 * to.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// service communication is encapsulated in this class
public final class ServiceRequest implements Runnable {
	// service url's
	public static final String[] paths = { "reg/newAccount", "account/login", "account/validateAccountWithPhoneNumber", "avatar/getAvatar", "cafe/joinCafe", "avatar/createAvatar", "cafe/getCafe", "avatar/updateAvatar", "stats/reportStats", "cafe/createCafe", "cafe/joinCafe", "misc/getHotChocolate", "cafe/getTrophyNames", "stats/getLeaderBoardList", "stats/getLeaderBoard", "account/login", "account/isAccountValidated", "avatar/getAvatar" };
	/**
	 * Parallel to paths by index: each entry is the text id shown on the loading screen for that
	 * service, and both arrays have 18 entries.
	 */
	private int[] messageIds = { 245, 246, 247, 250, 252, 250, 250, 249, 249, 251, 252, 250, 250, 253, 253, 247, 247, 248 };
	
	/**
	 * Stays -1 until the first addRequest, and only that first index is used for the connection
	 * URL and the loading text.
	 */
	public int serviceIndex = -1;
	/**
	 * A chain can hold at most six paths, because the array is created with length 6.
	 */
	private String[] chainPaths; // paths of chained requests
	private int chainCount; // number for chaining request
	private Hashtable params;
	public static String baseUrl;
	public boolean done; // service call is finished
	
	private ServiceConnection worker;
	private HttpConnection httpConnection;
	public int retCode;
	
	/**
	 * Values seen here are 2 while running, 0 on success, 4 on an exception, 5 on a timeout, 6 on
	 * a connect failure, 7 on empty results, 8 on a nonzero retc and 9 on cancel. Values below 3
	 * select the loading screen.
	 */
	public int state; // service state
	private boolean dialogShown;
	private int displayState;
	private static Sprite loadingSprite; // sprite shown on the loading screen
	private Object[] dialog;
	private Object[] loadingScreen;
	
	
	public ServiceRequest () {
		chainPaths = new String[6];
		chainCount = 0;
		params = new Hashtable();
		String url;
		// derive the server domain and the adapter base url
		if (baseUrl == null || baseUrl.equals("")) {
			if ((url = Resources.getConfig(13)) != null) {
				int idx = url.lastIndexOf('.', url.lastIndexOf('.') - 1);
				ServiceConnection.domain = url.substring(idx + 1).toUpperCase();
				
				if (ServiceConnection.domain.indexOf(':') > -1) {
					ServiceConnection.domain = ServiceConnection.domain.substring(0, ServiceConnection.domain.indexOf(':'));
				}
				// baseUrl is static, so it is derived once and shared by every later instance.
				baseUrl = url + "services/adapter/" + "1070" + "/";
			}				
		}
	}
	
	// queue a request; several queued requests are sent as one chain
	public final void addRequest(int serviceIdx, Hashtable requestParams) {
		if (serviceIndex == -1) {
			serviceIndex = serviceIdx;
		}
		chainPaths[chainCount] = paths[serviceIdx];
		chainCount++;
		
		Enumeration e = requestParams.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			// If two queued requests use the same key, the later value overwrites the earlier one.
			params.put(key, requestParams.get(key));
		}		
	}
	
	public final int connect() {
		int status = -1;
		try {
			// Only the first queued path is opened; the other chained paths travel in the
			// "*chain*" parameter built in run.
			httpConnection = (HttpConnection) Connector.open(baseUrl + paths[this.serviceIndex]);
			worker = new ServiceConnection(httpConnection, null, null);
			String text = Resources.getText(messageIds[serviceIndex]);
			// build the loading screen
			loadingScreen = null;
			Object[] items = new Object[30];
			CanvasUtil.init(items);
			loadingScreen = items;
			CanvasUtil.setStyle(loadingScreen, 2, 2, 3);
			if (loadingSprite != null) {
				CanvasUtil.addSpriteItem(loadingScreen, 0, 1, null, loadingSprite, 0);
			}
			CanvasUtil.addItem(loadingScreen, 1, 1, text, (Image[]) null, 0);
			CanvasUtil.setBoxSize(loadingScreen, Resources.getScreenWidth(), Resources.getScreenHeight());
			CanvasUtil.setOption(loadingScreen, 11, 1);
			CanvasUtil.layout(loadingScreen);
			// Returns 0 on success. Each failure path returns -1 with state 6 and an error dialog
			// already built.
			status = 0;
		} catch (java.lang.SecurityException e) {
			// Unlike the other failures, this path does not call reportError.
			showMessage(189, Resources.getText(190));
			state = 6;
		} catch (ConnectionNotFoundException e) {
			reportError();
			state = 6;
			showMessage(189, Resources.getText(192));
		} catch (Exception e) {
			reportError();
			state = 6;
			showMessage(189, Resources.getText(192));
		}
		return status;
	}
	
	public final synchronized void run() {
		try {
			state = 2;
			Hashtable worker_params = new Hashtable();
			
			// if multiple requests, add them to the chain
			if (this.chainCount > 1) {
				String[] chainInfo = new String[this.chainCount];
				for (int i = 0; i < this.chainCount; i++) {
					chainInfo[i] = "/" + this.chainPaths[i];
				}
				worker_params.put("*chain*", chainInfo);
				//merge all parameters to request
				Enumeration e = this.params.keys();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					worker_params.put(key, this.params.get(key));
				}
			} else {
				// With a single request this aliases params, so the cid, did, aid and ver entries
				// are also written into this.params.
				worker_params = this.params;
			}
			// add extra info
			worker_params.put("cid", new Integer(ServiceConnection.clientId));
			worker_params.put("did", new Integer(ServiceConnection.deviceId));
			worker_params.put("aid", new Integer(ServiceConnection.accountId));
			worker_params.put("ver", GridBase.midlet.getAppProperty("MIDlet-Version"));
			
			worker.setParams(worker_params);
			// start the connection
			new Thread(worker).start();
			
			// Waits, with no time limit, until the worker leaves status 0 before the timed wait
			// starts.
			while (worker.getStatus() == 0) {
				Thread.sleep(50);
			}
			// wait for max 35 seconds
			for (int i = 0; i < 35; i++) {
				Thread.sleep(1000);
				if (DCGrid.cancelRequested) {
					state = 9;
					worker.stop();
					showMessage(189, Resources.getText(50));
					// The flag is cleared so that the next request is not cancelled too. Service
					// index 7 also raises the abort flag.
					DCGrid.cancelRequested = false;
					if (serviceIndex == 7) {
						DCGrid.abortRequested = true;
					}
					break;
				}
				if (worker.getStatus() == 2 || worker.getStatus() == 3) {
					break;
				}
			}
			// Only worker status 2 counts as success, so status 3 or a timeout both end in state
			// 5.
			if (worker.getStatus() != 2 && state != 9) { // service did not finish
				ServiceRequest.reportError();
				state = 5;
				// issue stop command
				worker.stop();
				showMessage(189, Resources.getText(192));
			} else if (state != 9) {
				Hashtable results = worker.getResults();
				if (results.size() <= 0) {
					ServiceRequest.reportError();
					state = 7;
					showMessage(189, Resources.getText(192));
					worker = null;
				} else if (results.containsKey("retc")) {
					retCode = ((Integer) results.get("retc")).intValue();
					if (retCode != 0) {
						state = 8;
						DCGrid.abortRequested = true;
						String message = "";
						if (results.containsKey("msg")) {
							// The dialog shows msg if the server sent one, otherwise an empty
							// message.
							message = message + (String) results.get("msg");
						}
						showMessage(189, message);
					}
				}
			}
		} catch (Exception e) {
			ServiceRequest.reportError();
			state = 4;
			showMessage(189, Resources.getText(192));
		}
		// Only a run that never left state 2 is marked as success. The shared outcome is set to 2
		// only if no earlier error already set it.
		if (state == 2) {
			state = 0;
			// mark the outcome as successful if not yet set
			if (DCGrid.requestOutcome == 0) {
				DCGrid.requestOutcome = 2;
			}			
		}
		// Set on every path, failures included, so callers must also check state or getResult.
		done = true;
	}
	
	public final Hashtable getResult() {
		// Returns null until the call has both finished and succeeded.
		if (state == 0 && done) {
			return worker.getResults();
		}
		return null;
	}
	
	public final int getState() {
		return state;
	}
	
	public final void showMessage(int titleId, String message) {
		// Layout of the dialog is deferred to the next paint, which lays it out once and then
		// clears this flag.
		dialogShown = true;
		dialog = null;
		Object[] items = new Object[30];
		CanvasUtil.init(items);
		dialog = items;
		CanvasUtil.setStyle(dialog, 2, 2, 0);
		if (titleId != -1) {
			CanvasUtil.setTitle(dialog, Resources.getText(titleId));
		}
		CanvasUtil.addItem(dialog, 0, 1, message, (Image[]) null, 0);
		CanvasUtil.setBoxSize(dialog, DCGrid.dialogBoxWidth, DCGrid.dialogBoxHeight);
		CanvasUtil.setOption(dialog, 1, 0);
	}
	
	// sets the sprite shown on the loading screen
	public static void setListener(Sprite sprite) {
		loadingSprite = sprite;
	}
	
	public final void paint(Graphics g) {
		// Uses displayState, which setFrame copies from state, so a new screen appears only after
		// the next setFrame.
		if (displayState < 3) {
			CanvasUtil.paint(loadingScreen, g, 0, 0);
		} else {
			// Centres the dialog. For example, a 240-pixel-wide screen and a 200-pixel-wide box
			// give x = 20.
			int x = (Resources.getScreenWidth() - DCGrid.dialogBoxWidth) / 2;
			int y = (Resources.getScreenHeight() - DCGrid.dialogBoxHeight) / 2;
			CanvasUtil.drawShade(g, x, y, DCGrid.dialogBoxWidth, DCGrid.dialogBoxHeight, 0);
			CanvasUtil.drawFrame(g, x, y, CanvasUtil.getWidth(dialog), CanvasUtil.getHeight(dialog), 10397814, 12632627, 4);
			if (dialogShown) {
				CanvasUtil.layout(dialog);
				dialogShown = false;
			}
			CanvasUtil.paint(dialog, g, x, y);
		}
	}

	public final void setFrame(int animFrame) {
		if (state < 3) {
			CanvasUtil.advanceTime(loadingScreen, animFrame);
		} else {
			CanvasUtil.advanceTime(dialog, animFrame);
		}
		displayState = state;
	}
	
	public final void setPosition(int x, int y) {
		if (state < 3) {
			CanvasUtil.setBoxSize(loadingScreen, x, y);
		} else {
			CanvasUtil.setBoxSize(dialog, x, y);
		}		
	}
	
	/**
	 * Lets outside code override the outcome that run recorded.
	 */
	public final void setStatus(int state, int retCode) {
		this.state = state;
		this.retCode = retCode;
	}
	
	public static void reportError() {
		// The first error records outcome 1. An error when an outcome is already set raises
		// abortRequested instead.
		if (DCGrid.requestOutcome == 0) {
			DCGrid.requestOutcome = 1;
		} else {
			DCGrid.abortRequested = true;
		}
	}

	/**
	 * send, getResponse, setSpinner and render below only forward to addRequest, getResult,
	 * setListener and paint.
	 */
	public final void send(int serviceIdx, Hashtable requestParams) {
		addRequest(serviceIdx, requestParams);
	}

	public final Hashtable getResponse() {
		return getResult();
	}

	public static void setSpinner(Sprite sprite) {
		setListener(sprite);
	}

	public final void render(Graphics g) {
		paint(g);
	}

	// keys go to the screen on show: the loading screen, or the dialog once the call has ended
	public final void keyEvent(int key, int keyState) {
		CanvasUtil.handleKey(state < 3 ? loadingScreen : dialog, key, keyState);
	}
}

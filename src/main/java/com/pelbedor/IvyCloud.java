/*
 * Client for a remote cloud API that signs the device in to get a uid and then sends leaderboard,
 * mail, feedback, user-data, name, sales, code-check and extra requests to
 * PluginConfig.CLOUD_API_URL as flat key/value string arrays. The request methods share one
 * pattern. First they wait for Facade to be ready by re-invoking themselves through runWhenReady,
 * then they call checkReady. Methods that need a uid then call ensureSignedIn: if it returns true
 * they send at once, otherwise they send from the sign-in callback once uid is set. State shared
 * across calls is the singleton's identifier, uid, needRefresh flag and the leaderboard copies
 * cached in the PluginConfig DB. Sales offers go further: they download an image, cache it, and
 * show it in an overlay with a live countdown.
 */
package com.pelbedor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelbedor.payment.IPaymentResult;
import com.pelbedor.utils.CommonUtil;
import com.pelbedor.utils.HttpHelper;
import com.pelbedor.utils.PluginUtils;
import com.pelbedor.utils.dm.DownloadListener;
import com.pelbedor.utils.dm.DownloadManager;
import com.pelbedor.utils.dm.DownloadTask;

import java.io.File;
import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class IvyCloud implements IMyCloud {
	/**
	 * The instance is created eagerly, so every caller of Instance() shares one uid, one
	 * identifier and one leaderboard refresh flag.
	 */
	private static final IvyCloud instance = new IvyCloud();
	public static IvyCloud Instance() {return instance;}
	private IvyCloud() {}
	private final Facade facade = Facade.Instance();
	private Activity activity;
	/**
	 * Sent as "unicode" in the sign-in request; it stays null until ensureSignedIn fills it from
	 * the facade or signInCloud sets it.
	 */
	private String identifier = null;
	
	/**
	 * The stored activity is needed by checkReady, getPrefs and the sales overlay. The sign-in
	 * started here has no listener, so its only effect is to set uid early for later requests.
	 */
	public void onCreate(Activity activity) {
		this.activity = activity;
		ensureSignedIn(null);
	}
	
	/**
	 * Callers turn a false result into "10001", SUBMIT_RESULT.FAILURE or onVerified(false),
	 * depending on their listener type.
	 */
	private boolean checkReady() {
		if (activity == null || PluginConfig.hasInit() == false) {
			PluginUtils.println("Please call IvyCloud.onCreate() first!");
			return false;
		}
		if (CommonUtil.isNetAvailable(activity) == false) {
			PluginUtils.println("Please connect to the network!");
			return false;
		}
		return true;
	}

	/**
	 * Returns true only when uid is already known, and the caller then sends its request itself.
	 * On false a sign-in has been started, and the given listener later gets onSuccess with the
	 * uid or onFailure("10004"). That is why callers write the same request twice: once in the
	 * callback and once after a true return.
	 */
	private boolean ensureSignedIn(final OnDataLoadedListener listener) {
		// The facade identifier is fetched only once and then reused until signInCloud replaces
		// it.
		identifier = (identifier == null ? facade.getUniqueIdentifier() : identifier);
		
		// Each call made while uid is still null starts its own sign-in request.
		if (uid == null) {
			PluginUtils.println("checkSignedHLCloud : " + identifier);
			if (listener != null) {
				signInCloud(identifier, new OnDataLoadedListener() {
					@Override
					public void onSuccess(String data) {
						if (listener != null) {
							listener.onSuccess(data);
						}
					}
					@Override
					public void onFailure(String code) {
						if (listener != null) {
							// Whatever code signInCloud reported ("10001", "10002" or "10003")
							// reaches the caller as "10004".
							listener.onFailure("10004"); // sign failure
						}	
					}
				});
			} else {
				signInCloud(identifier, null);
			}
			// False tells the caller not to send now; the request will go out from the listener
			// once sign-in finishes.
			return false;
		}
		
		return true;
	}
	
	private SharedPreferences prefs = null;
	/**
	 * The preferences are opened lazily and cached. The field stays null while no activity is
	 * stored, and getMailVersion and storeMailVersion then end up in their catch blocks.
	 */
	private SharedPreferences getPrefs() {
		if (prefs == null && activity != null) {
			prefs = activity.getSharedPreferences(".SDK.HLC", Context.MODE_PRIVATE);
		}
		return prefs;
	}
	
	private String appId = null;
	/**
	 * Null until a sign-in response with a non-empty body arrives.
	 */
	private String uid = null;
	/**
	 * Starts true, so the first leaderboard read after launch always goes to the network.
	 */
	private boolean needRefresh = true;
	
	
	public String getAppID() {
		// Read once from the ivy_cloud_appid property, falling back to PluginConfig.CONF_APPID,
		// and cached for the life of the singleton.
		if (appId == null) {
			appId = "" + Facade.Instance().getProperty("ivy_cloud_appid", PluginConfig.CONF_APPID);
		}
		return appId;
	}
	
	
	@Override
	public String getUID() {
		// Returns null until a sign-in has completed; when uid is null this only starts a
		// background sign-in and does not wait for it.
		ensureSignedIn(null);
		return uid;
	}
	
	@Override
	public void signInCloud(final String id, final OnDataLoadedListener listener) {
		// Clearing uid first makes ensureSignedIn return false for any request made while this
		// sign-in is in flight, so those requests start their own sign-in.
		identifier = id;
		uid = null;
		
		// The call is deferred until the facade reports ready, then repeated with the same
		// arguments; the request methods below use this same guard.
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					signInCloud(id, listener);
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			if (listener != null) {
				listener.onFailure("10001");
			}
			return;
		}
		
		// Sends action "uid" with the app id and the identifier as "unicode"; the trimmed response
		// body becomes the uid.
		HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new HttpHelper.IReceiveListener() {
			@Override
			public void onSuccess(byte[] byteArray) throws Exception {
				// The trimmed response body becomes the uid. An empty body leaves uid null and is
				// reported as "10003".
				if (byteArray != null && byteArray.length > 0) {
					uid = new String(byteArray).trim();
				}
				if (listener != null) {
					if (uid != null) {
						listener.onSuccess(uid);
					} else {
						listener.onFailure("10003"); // error
					}
				}
			}
			@Override
			public void onFailure(String text) {
				if (listener != null) {
					listener.onFailure("10002"); //network
				}	
			}
		}, new String[] { "v", "1", "a", "uid", "appid", getAppID(), "unicode", id });
	}

	@Override
	public void showLeaderBoards(final String tag) {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					showLeaderBoards(tag);
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			return;
		}
		
	}

	@Override
	public void showAllLeaderBoards() {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					showAllLeaderBoards();
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			return;
		}
		
	}

	@Override
	public void submitScore(final String tag, final long score) {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					submitScore(tag, score);
				}
			});
			return;
		}
		
		if (ensureSignedIn(new OnDataLoadedListener() {
			@Override
			public void onSuccess(final String data) {
				submitScore(tag, score, "", null);
			}
			@Override
			public void onFailure(final String code) {
				
			}
		})) {
			submitScore(tag, score, "", null);
		}
		
	}

	@Override
	public void submitScore(final String tag, final long score, final String data, final OnSubmitListener listener) {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					submitScore(tag, score, data, listener);
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			if (listener != null) {
				listener.onResult(SUBMIT_RESULT.FAILURE);
			}
			return;
		}
		
		// One receiver is shared by both send paths below. The trimmed body, or "" when empty, is
		// mapped by SUBMIT_RESULT.parseString.
		final HttpHelper.IReceiveListener receiver = new HttpHelper.IReceiveListener() {
			@Override
			public void onSuccess(byte[] byteArray) throws Exception {
				String result = "";
				if (byteArray != null && byteArray.length > 0) {
					result = new String(byteArray).trim();
				}
				// A successful submit sets needRefresh, so the next leaderboard read fetches fresh
				// ranks instead of the cached copy.
				needRefresh = true;
				if (listener != null) {
					listener.onResult(SUBMIT_RESULT.parseString(result));
				}
			}
			
			@Override
			public void onFailure(String text) {
				if (listener != null) {
					listener.onResult(SUBMIT_RESULT.FAILURE);
				}
			}
		};
		
		if (ensureSignedIn(new OnDataLoadedListener() {
			@Override
			public void onSuccess(final String result) {
				// Action "submit" carries uid, tag, the score as a decimal string and the caller's
				// data as "info".
				HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, receiver, new String[] { "v", "1", "a", "submit", "appid", getAppID(), "uid", uid, "tag", tag, "score", "" + score, "info", data });
			}
			@Override
			public void onFailure(final String code) {
				if (listener != null) {
					listener.onResult(SUBMIT_RESULT.FAILURE);
				}
			}
		})) {
			HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, receiver, new String[] { "v", "1", "a", "submit", "appid", getAppID(), "uid", uid, "tag", tag, "score", "" + score, "info", data });
		}

	}

	@Override
	public void requestLeaderBoardsData(final String tag, final int start, final int end, final OnDataLoadedListener listener) {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					requestLeaderBoardsData(tag, start, end, listener);
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			if (listener != null) {
				listener.onFailure("10001");
			}
			return;
		}
		
		// The fetch time is stored in the DB and shared by every tag, range and the previous-week
		// variant. For example, if the last fetch was at t and now is t+601000 ms, needRefresh is
		// forced true; at t+300000 ms with needRefresh false, the cached copy is read instead.
		final long now = System.currentTimeMillis();
		if (needRefresh == false && (now - PluginConfig.getDB(".IVY.GET.LEADBOARD.TIME", 0L)) > 600000L) {
			needRefresh = true; // avoid request count frequently.
		}
		if (needRefresh) {
			// The time is recorded before the request is sent, so it marks the attempt even when
			// the request then fails.
			PluginConfig.putDB(".IVY.GET.LEADBOARD.TIME", now);
			final OnDataLoadedListener cachingListener = new OnDataLoadedListener() {
				@Override
				public void onSuccess(final String data) {
					// needRefresh is cleared only on success, so after a failure the next call
					// goes to the network again.
					needRefresh = false;
					// The cache key holds the tag, start and end, so each range has its own copy.
					PluginConfig.putDB(".IVY.LEADBOARD." + tag + "." + start + "." + end, data); // refresh DB
					if (listener != null) {
						listener.onSuccess(data);
					}
				}
				@Override
				public void onFailure(final String code) {
					if (listener != null) {
						listener.onFailure(code);
					}
				}
			};

			if (ensureSignedIn(new OnDataLoadedListener() {
				@Override
				public void onSuccess(final String result) {
					// IvyHttpReceiveHandler passes the response to cachingListener, which stores
					// it and then forwards it to the caller.
					HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(cachingListener),
					        new String[] { "v", "1", "a", "rank", "appid", getAppID(), "uid", uid, "tag", tag, "start", "" + start, "end", "" + end });
				}
				@Override
				public void onFailure(final String code) {
					if (listener != null) {
						listener.onFailure("10004"); //sign failure
					}
				}
			})) {
				HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(cachingListener),
					new String[] { "v", "1", "a", "rank", "appid", getAppID(), "uid", uid, "tag", tag, "start", "" + start, "end", "" + end });
			}
		} else { // read from DB.
			// needRefresh is a single flag, so after a fetch for one tag, a request for another
			// tag or range within ten minutes lands here.
			String data = PluginConfig.getDB(".IVY.LEADBOARD." + tag + "." + start + "." + end, "");
			// An empty cache sets needRefresh and calls again. The second call takes the network
			// branch, so the retry runs only once.
			if (data.length() < 1) {
				needRefresh = true;
				requestLeaderBoardsData(tag, start, end, listener); // retry
				return;
			}
			if (listener != null) {
				listener.onSuccess(data);
			}
		}
	}
	
	@Override
	public void requestPreWeekLeaderBoardsData(final String tag, final int start, final int end, final OnDataLoadedListener listener) {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					requestPreWeekLeaderBoardsData(tag, start, end, listener);
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			if (listener != null) {
				listener.onFailure("10001");
			}
			return;
		}
		
		final long now = System.currentTimeMillis();
		// Works the same way as requestLeaderBoardsData, with action "prev_rank" and the
		// .IVY.PREWEEK.LEADBOARD. key prefix, but it shares the fetch time and needRefresh. A
		// fetch here can therefore make the current-week read use its cache, and the reverse.
		if (needRefresh == false && (now - PluginConfig.getDB(".IVY.GET.LEADBOARD.TIME", 0L)) > 600000L) {
			needRefresh = true; // avoid request count frequently.
		}
		if (needRefresh) {
			PluginConfig.putDB(".IVY.GET.LEADBOARD.TIME", now);
			final OnDataLoadedListener cachingListener = new OnDataLoadedListener() {
				@Override
				public void onSuccess(final String data) {
					needRefresh = false;
					PluginConfig.putDB(".IVY.PREWEEK.LEADBOARD." + tag + "." + start + "." + end, data); // refresh DB
					if (listener != null) {
						listener.onSuccess(data);
					}
				}
				@Override
				public void onFailure(final String code) {
					if (listener != null) {
						listener.onFailure(code);
					}
				}
			};

			if (ensureSignedIn(new OnDataLoadedListener() {
				@Override
				public void onSuccess(final String result) {
					HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(cachingListener),
					        new String[] { "v", "1", "a", "prev_rank", "appid", getAppID(), "uid", uid, "tag", tag, "start", "" + start, "end", "" + end });
				}
				@Override
				public void onFailure(final String code) {
					if (listener != null) {
						listener.onFailure("10004"); //sign failure
					}
				}
			})) {
				HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(cachingListener),
					new String[] { "v", "1", "a", "prev_rank", "appid", getAppID(), "uid", uid, "tag", tag, "start", "" + start, "end", "" + end });
			}
		} else { // read from DB.
			String data = PluginConfig.getDB(".IVY.PREWEEK.LEADBOARD." + tag + "." + start + "." + end, "");
			if (data.length() < 1) {
				needRefresh = true;
				requestPreWeekLeaderBoardsData(tag, start, end, listener); // retry
				return;
			}
			if (listener != null) {
				listener.onSuccess(data);
			}
		}
	}

	@Override
	public void requestAllLeaderBoardsData(final int start, final int end, final OnDataLoadedListener listener) {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					requestAllLeaderBoardsData(start, end, listener);
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			if (listener != null) {
				listener.onFailure("10001");
			}
			return;
		}
		
		if (ensureSignedIn(new OnDataLoadedListener() {
			@Override
			public void onSuccess(final String result) {
				HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(listener),
				        new String[] { "v", "1", "a", "rank", "appid", getAppID(), "uid", uid, "start", "" + start, "end", "" + end });
			}
			@Override
			public void onFailure(final String code) {
				if (listener != null) {
					listener.onFailure("10004"); //sign failure
				}
			}
		})) {
			HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(listener),
				new String[] { "v", "1", "a", "rank", "appid", getAppID(), "uid", uid, "start", "" + start, "end", "" + end });
		}
	}

	@Override
	public void requestLeaderBoardsCount(final String tag, final OnDataLoadedListener listener) {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					requestLeaderBoardsCount(tag, listener);
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			if (listener != null) {
				listener.onFailure("10001");
			}
			return;
		}
		
		if (ensureSignedIn(new OnDataLoadedListener() {
			@Override
			public void onSuccess(final String result) {
				HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(listener),
				        new String[] { "v", "1", "a", "count", "appid", getAppID(), "uid", uid, "tag", tag });
			}
			@Override
			public void onFailure(final String code) {
				if (listener != null) {
					listener.onFailure("10004"); //sign failure
				}
			}
		})) {
			HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(listener),
				new String[] { "v", "1", "a", "count", "appid", getAppID(), "uid", uid, "tag", tag });
		}
	}
	
	@Override
	public void requestLeaderBoardsTitle(final String tag, final String lang, final OnDataLoadedListener listener) {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					requestLeaderBoardsTitle(tag, lang, listener);
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			if (listener != null) {
				listener.onFailure("10001");
			}
			return;
		}
		
		if (ensureSignedIn(new OnDataLoadedListener() {
			@Override
			public void onSuccess(final String result) {
				HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(listener),
					new String[] { "v", "1", "a", "title", "appid", getAppID(), "uid", uid, "tag", tag, "lang", lang });
			}
			@Override
			public void onFailure(final String code) {
				if (listener != null) {
					listener.onFailure("10004"); //sign failure
				}
			}
		})) {
			HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(listener),
				new String[] { "v", "1", "a", "title", "appid", getAppID(), "uid", uid, "tag", tag, "lang", lang });
		}
	}

	@Override
	public void requestAllLeaderBoardsTitles(final String lang, final OnDataLoadedListener listener) {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					requestAllLeaderBoardsTitles(lang, listener);
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			if (listener != null) {
				listener.onFailure("10001");
			}
			return;
		}
		
		if (ensureSignedIn(new OnDataLoadedListener() {
			@Override
			public void onSuccess(final String result) {
				HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(listener),
					new String[] { "v", "1", "a", "title", "appid", getAppID(), "uid", uid, "lang", lang });
			}
			@Override
			public void onFailure(final String code) {
				if (listener != null) {
					listener.onFailure("10004"); //sign failure
				}
			}
		})) {
			HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(listener),
				new String[] { "v", "1", "a", "title", "appid", getAppID(), "uid", uid, "lang", lang });
		}
		
	}

	@Override
	public void feedbackCloud(final CONTACT_TYPE type, final String contact, final String data, final OnDataLoadedListener listener) {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					feedbackCloud(type, contact, data, listener);
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			if (listener != null) {
				listener.onFailure("10001");
			}
			return;
		}
		
		if (ensureSignedIn(new OnDataLoadedListener() {
			@Override
			public void onSuccess(final String result) {
				HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(listener),
					new String[] { "v", "1", "a", "feedback", "appid", getAppID(), "uid", uid, "type", type.toString(), "contact", contact, "data", data });
			}
			@Override
			public void onFailure(final String code) {
				if (listener != null) {
					listener.onFailure("10004"); //sign failure
				}
			}
		})) {
			HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(listener),
				new String[] { "v", "1", "a", "feedback", "appid", getAppID(), "uid", uid, "type", type.toString(), "contact", contact, "data", data });
		}
	}

	/**
	 * Returns the last stored mail version. The result is 0 before any is stored, and also when
	 * prefs is null or reading throws. It is sent as "version" with mail requests.
	 */
	private int getMailVersion() {
		try {
			SharedPreferences pre = getPrefs();
			return pre.getInt("MAIL_VERSION", 0);
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * On success the JSON integer "v" is stored as MAIL_VERSION with commit(), which writes
	 * synchronously, and the response is returned unchanged. For example, {"v":3,...} stores 3,
	 * and later mail requests send version=3. A body that is not JSON, lacks an integer "v", or
	 * meets a null prefs yields "{}" instead.
	 */
	private String storeMailVersion(String response) {
		try {
			SharedPreferences pre = getPrefs();
			int v = new JSONObject(response).getInt("v");
			pre.edit().putInt("MAIL_VERSION", v).commit();
		} catch (Exception e) {
			return "{}";
		}
		return response;
	}

	@Override
	public void requestMail(final int start, final int end, final OnDataLoadedListener listener) {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					requestMail(start, end, listener);
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			if (listener != null) {
				listener.onFailure("10001");
			}
			return;
		}
		
		// Any HTTP success reaches the listener as onSuccess, and an empty or unparseable body
		// arrives as "{}".
		HttpHelper.IReceiveListener receiver = new HttpHelper.IReceiveListener() {
			@Override
			public void onSuccess(byte[] byteArray) throws Exception {
				String result = "";
				if (byteArray != null && byteArray.length > 0) {
					result = new String(byteArray).trim();
				}
				if (listener != null) {
					listener.onSuccess(storeMailVersion(result));
				}
			}
			@Override
			public void onFailure(String text) {
				if (listener != null) {
					listener.onFailure("10002"); //network
				}
			}
		};

		if (ensureSignedIn(new OnDataLoadedListener() {
			@Override
			public void onSuccess(final String result) {
				// The version is read when the request is built, so it reflects the last mail list
				// stored before this call.
				HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, receiver,
				        new String[] { "v", "1", "a", "mail_list", "appid", getAppID(), "uid", uid, "start", "" + start, "end", "" + end, "version", "" + getMailVersion() });
			}
			@Override
			public void onFailure(final String code) {
				if (listener != null) {
					listener.onFailure("10004"); //sign failure
				}
			}
		})) {
			HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, receiver,
			        new String[] { "v", "1", "a", "mail_list", "appid", getAppID(), "uid", uid, "start", "" + start, "end", "" + end, "version", "" + getMailVersion() });
		}
	}
	
	@Override
	public void requestHasNewMail(final OnVerifiedListener listener) {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					requestHasNewMail(listener);
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			if (listener != null) {
				listener.onVerified(false);
			}
			return;
		}
		
		HttpHelper.IReceiveListener receiver = new HttpHelper.IReceiveListener() {
			@Override
			public void onSuccess(byte[] byteArray) throws Exception {
				String result = "";
				if (byteArray != null && byteArray.length > 0) {
					result = new String(byteArray).trim();
				}
				if (listener != null) {
					listener.onVerified(result.equals("1"));
				}
			}
			@Override
			public void onFailure(String text) {
				if (listener != null) {
					listener.onVerified(false);
				}
			}
		};

		if (ensureSignedIn(new OnDataLoadedListener() {
			@Override
			public void onSuccess(final String result) {
				HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, receiver,
				        new String[] { "v", "1", "a", "mail_check_sync", "appid", getAppID(), "uid", uid, "version", "" + getMailVersion() });
			}
			@Override
			public void onFailure(final String code) {
				if (listener != null) {
					listener.onVerified(false);
				}
			}
		})) {
			HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, receiver,
			        new String[] { "v", "1", "a", "mail_check_sync", "appid", getAppID(), "uid", uid, "version", "" + getMailVersion() });
		}
	}

	@Override
	public void verifyMail(final int mailID, final OnVerifiedListener listener) {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					verifyMail(mailID, listener);
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			if (listener != null) {
				listener.onVerified(false);
			}
			return;
		}
		
		HttpHelper.IReceiveListener receiver = new HttpHelper.IReceiveListener() {
			@Override
			public void onSuccess(byte[] byteArray) throws Exception {
				String result = "";
				if (byteArray != null && byteArray.length > 0) {
					result = new String(byteArray).trim();
				}
				if (listener != null) {
					listener.onVerified(result.equals("1"));
				}
			}
			@Override
			public void onFailure(String text) {
				if (listener != null) {
					listener.onVerified(false);
				}
			}
		};

		if (ensureSignedIn(new OnDataLoadedListener() {
			@Override
			public void onSuccess(final String result) {
				HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, receiver,
				        new String[] { "v", "1", "a", "mail_get", "appid", getAppID(), "uid", uid, "mid", "" + mailID });
			}
			@Override
			public void onFailure(final String code) {
				if (listener != null) {
					listener.onVerified(false);
				}
			}
		})) {	
			HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, receiver,
			        new String[] { "v", "1", "a", "mail_get", "appid", getAppID(), "uid", uid, "mid", "" + mailID });
		}
	}

	@Override
	public void requestNotice(final OnDataLoadedListener listener) {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					requestNotice(listener);
				}
			});
			return;
		}
		
		if (ensureSignedIn(new OnDataLoadedListener() {
			@Override
			public void onSuccess(final String result) {
				HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(listener),
					new String[] { "v", "1", "a", "notice", "appid", getAppID() });
			}
			@Override
			public void onFailure(final String code) {
				if (listener != null) {
					listener.onFailure("10004"); //sign failure
				}
			}
		})) {
			HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(listener),
				new String[] { "v", "1", "a", "notice", "appid", getAppID() });
		}
		
	}

	
	/**
	 * The overlay is created once and reused by later shows; only its child is replaced each time.
	 */
	private RelativeLayout salesLayout = null;
	private WindowManager.LayoutParams salesWindowParams = null;
	private RelativeLayout.LayoutParams salesLayoutParams = null;
	/**
	 * Holds the timer of the offer being shown, so a new show or a close can cancel it.
	 */
	private Timer countdownTimer = null;
	
	/**
	 * Shows the image file at path full-screen with a countdown to endSeconds, given in epoch
	 * seconds. Nothing happens when activity is null or the file is missing. All view work is
	 * posted to the UI thread, and any exception there is only printed.
	 */
	private void showSalesDialog(Activity activity, int idx, int type, int id, int endSeconds, String path) {
		if (activity == null) {
			return;
		}
		
		File file = new File(path);
		if (file.exists() == false) { // file not found
			return;
		}
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// The payment info entry for this id controls repeats: a "repeat" above 0
					// (default 1 when the entry or key is missing) allows the offer again. With
					// repeat at 0 or below, a recorded BILLING_SUCCESS_<id> stops the show.
					JSONObject po = Facade.Instance().paymentInfo().optJSONObject("" + id);
					boolean canShowSalesDialog = true;
					if (po != null) {
						canShowSalesDialog = (po.optInt("repeat", 1) > 0);
					}
					if (canShowSalesDialog == false && PluginConfig.getDB("BILLING_SUCCESS_" + id, false) == true) {
						return;
					}
					
					// The overlay content is inflated by AssetLoader from the i_vy_ad_sales.xml
					// asset.
					FrameLayout rootLayout = (FrameLayout) AssetLoader.execute(activity, "getAssetLayout", new Class[] { Context.class, String.class }, new Object[] { activity, "i_vy_ad_sales.xml" });
					
					if (salesLayout == null) {
						if (salesWindowParams == null) {
							salesWindowParams = new WindowManager.LayoutParams();
						}
						salesLayout = new RelativeLayout(activity);
					}
					// A clickable full-screen layout consumes touches, so views underneath can't
					// be pressed while the offer is shown.
					salesLayout.setClickable(true); // disallow click window !
					salesLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					// The layout is added to the window only on first use; later shows find it
					// already attached.
					if (salesLayout.getParent() == null) {
						activity.getWindow().addContentView(salesLayout, salesWindowParams);
					}
					salesLayout.removeAllViews();
					
					salesLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					salesLayout.addView(rootLayout, salesLayoutParams);
					salesLayout.bringToFront();
					salesLayout.bringChildToFront(rootLayout);
					
					// 0xb3 alpha over black dims the screen to about 70% opacity behind the offer.
					rootLayout.setBackgroundColor(0xb3000000);
					salesLayout.setVisibility(View.VISIBLE);
	
					// The view grows from 50% to 100% around its centre in 300 ms with an
					// overshoot. A child tagged "_animation" is animated if present, otherwise the
					// whole layout.
					final ScaleAnimation anim = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					anim.setDuration(300);
					anim.setFillAfter(true);
					anim.setInterpolator(new OvershootInterpolator());
					
					View view;
					if ((view = salesLayout.findViewWithTag("_animation")) != null) {
						view.startAnimation(anim);
					} else {
						salesLayout.startAnimation(anim);
					}
	
					Facade.Instance().trackEvent("SALES_SHOW", "" + idx, 0L);
	
					final TextView leftTimeView = rootLayout.findViewWithTag("lefttime");
					final boolean isChinese = Facade.getLangCode().startsWith("zh");
					
					// Ticks every 1000 ms starting at once. The Timer thread only posts to the UI
					// thread, because views may only be changed there. A timer of an earlier show
					// stops first, and closing the overlay stops the timer.
					if (countdownTimer != null) {
						countdownTimer.cancel();
					}
					countdownTimer = new Timer();
					countdownTimer.schedule(new TimerTask() {
						public void run() {
							activity.runOnUiThread(new Runnable() {
								public void run() {
				
									// For example, endSeconds 1000000 with a clock at 900000.5 s
									// gives 99999. That splits into 1 day, 3 h, 46 min and 39 s,
									// shown as "Left 1 days 03:46:39".
									int leftSeconds = (int) (endSeconds - System.currentTimeMillis() / 1000);
									// Once the end time has passed, the expired text stays up and
									// the timer stops itself.
									if (leftSeconds < 0) {
										leftTimeView.setText(isChinese ? "已到期！" : "Has Expired!");
										countdownTimer.cancel();
										countdownTimer.purge();
									} else {
										String txt = (isChinese ? "剩余" : "Left ");
										int day = 0; int hour = 0; int minute = 0; int second = 0;
										if (leftSeconds >= 86400) {
											day = leftSeconds / 86400;
											leftSeconds -= day * 86400;
										}
										if (leftSeconds >= 3600) {
											hour = leftSeconds / 3600;
											leftSeconds -= hour * 3600;
										}
										if (leftSeconds >= 60) {
											minute = leftSeconds / 60;
											leftSeconds -= minute * 60;
										}
										second = leftSeconds;
										if (day > 0) {
											txt += day + (isChinese ? "天零" : " days ");
										}
										// Each field is zero-padded to two digits, and days appear
										// only when at least one whole day remains.
										txt += (hour > 9 ? hour : "0" + hour) + ":" + (minute > 9 ? minute : "0" + minute) + ":" + (second > 9 ? second : "0" + second); 
										leftTimeView.setText(txt);
									}
				
								}
							});
						}
					}, 0, 1000);
	
					ImageView imageView = rootLayout.findViewWithTag("imgview");
					FileInputStream imageInput = new FileInputStream(path);
					imageView.setImageBitmap(BitmapFactory.decodeStream(imageInput));
					imageInput.close();
					imageView.setClickable(true);
					// Java lets the anonymous listener capture only effectively final locals, and
					// canShowSalesDialog is assigned twice.
					final boolean canShowSalesDialogCopy = canShowSalesDialog;
					imageView.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Type 1 offers hand the id to salesClickCallback. Other types start
							// billing for the id. When repeats are off, a temporary payment
							// callback records BILLING_SUCCESS_<productIndex>, which the check
							// above uses to hide this offer afterwards.
							if (type == 1) {
								if (salesClickCallback != null) {
									salesClickCallback.callback("" + id);
								}
								salesLayout.removeAllViews();
								salesLayout.setVisibility(View.GONE);
							} else {
								if (canShowSalesDialogCopy == false) {
									Facade.Instance().setTempPaymentCallback(new IPaymentResult() {
										public void onTimesOut(int productIndex, Object...extra) {}
										public void onSuccess(int productIndex, Object...extra) { PluginConfig.putDB("BILLING_SUCCESS_" + productIndex, true); PluginConfig.saveDB(); }
										public void onFailure(int code, Object...extra) {}
										public void onCancel(int productIndex, Object...extra) {}
									});
								}
								Facade.Instance().doBilling(id);
							}
							// Every click is tracked and then closes the overlay and stops the
							// countdown, whatever the type.
							Facade.Instance().trackEvent("SALES_CLICK", "" + idx, 0L);
							salesLayout.removeAllViews();
							salesLayout.setVisibility(View.GONE);
							countdownTimer.cancel();
						}
					});
	
					ImageView btnClose = salesLayout.findViewWithTag("closebtn");
					btnClose.setClickable(true);
					
					// The close button takes the i_vy_btn_close asset image when AssetLoader finds
					// one, otherwise it keeps its layout image.
					Bitmap bmp = (Bitmap) AssetLoader.execute(activity, "getAssetImg", new Class[] { Context.class, String.class }, new Object[] { activity, "i_vy_btn_close" });
					if (bmp != null) {
						btnClose.setImageBitmap(bmp);
					}
					
					btnClose.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							salesLayout.removeAllViews();
							salesLayout.setVisibility(View.GONE);
							countdownTimer.cancel();
						}
					});
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Set by setOnSalesClick and called only when a type 1 offer is clicked.
	 */
	private Facade.ICallbackListener salesClickCallback = null;
	
	@Override
	public void setOnSalesClick(final Facade.ICallbackListener l) {
		salesClickCallback = l;
	}

	@Override
	public void requestSales(final int idx, final boolean autoShowDialog, final OnDataLoadedListener listener) {
		// The language comes from the facade's current language code, parsed to LANG_CODE.
		requestSales(idx, LANG_CODE.parse(Facade.getLangCode()), autoShowDialog, listener);
	}
	
	@Override
	public void requestSales(final int idx, final LANG_CODE lang, final boolean autoShowDialog, final OnDataLoadedListener listener) {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					requestSales(idx, lang, autoShowDialog, listener);
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			if (listener != null) {
				listener.onFailure("10001");
			}
			return;
		}
		// to get the sales and save into the storage
		HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new HttpHelper.IReceiveListener() {
			@Override
			public void onSuccess(byte[] byteArray) throws Exception {
				String result = "";
				if (byteArray != null && byteArray.length > 0) {
					result = new String(byteArray).trim();
					try {
						JSONObject json = new JSONObject(result);
						String pictureUrl = json.optString("url");
						if (pictureUrl != null && pictureUrl.length() > 0) {
							if (listener != null) {
								listener.onSuccess(result);
							}
							// Without its id, end or type the offer is not shown: the listener
							// already has the response.
							if (autoShowDialog && json.has("id") && json.has("end") && json.has("type")) {
								// "end" is taken as epoch seconds; the countdown compares it with
								// the current time in seconds.
								int id = json.getInt("id");
								int endSeconds = json.getInt("end");
								int type = json.getInt("type");
								
								// Images go under /.ivyapps/p/ on external storage when it is
								// mounted, otherwise under the app's files directory in p/.
								boolean exists = (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
								String storePath = (exists ? (Environment.getExternalStorageDirectory().getAbsolutePath() + "/.ivyapps/p/") 
								    : (activity.getFilesDir().getAbsolutePath() + "/p/"));
								// The name is the MD5 of the url, so the same url reuses the
								// stored image and a new url downloads afresh.
								String fileName = CommonUtil.md5(pictureUrl);
								File destFile = new File(storePath + fileName);
								if (destFile.exists() && destFile.isFile()) { // already exists
									showSalesDialog(activity, idx, type, id, endSeconds, destFile.getAbsolutePath());
									return;
								}
								// Shown as a toast only if the download fails and the tip is
								// non-empty.
								String errorTip = json.optString("tip");
								DownloadTask task = new DownloadTask();
								final String savePath = destFile.getAbsolutePath();
								task.setUrl(pictureUrl);
								task.setDownloadSavePath(savePath);
								task.setId(fileName); // md5 hash file name
								task.setName(fileName); // md5 hash task name
								
								// Only success, which shows the offer from the saved file, and
								// failure, which logs and toasts the tip, are acted on; the other
								// download events are ignored.
								DownloadManager.getInstance().addDownloadTask(task, new DownloadListener() {
									@Override
									public void onDownloadUpdated(DownloadTask task, long downloadedLength, long totalLength) {
										
									}
									@Override
									public void onDownloadSuccessed(DownloadTask task) {
										showSalesDialog(activity, idx, type, id, endSeconds, savePath);
									}
									@Override
									public void onDownloadStart(DownloadTask task) {
										
									}
									@Override
									public void onDownloadRetry(DownloadTask task) {
										
									}
									@Override
									public void onDownloadResumed(DownloadTask task) {
										
									}
									@Override
									public void onDownloadPaused(DownloadTask task) {
										
									}
									@Override
									public void onDownloadFailed(DownloadTask task) {
										PluginUtils.println("Download [" + task.getUrl() + "] error : " + task.getStatus());
										if (errorTip != null && errorTip.length() > 0) {
											CommonUtil.Toast(errorTip);
										}
									}
									@Override
									public void onDownloadCanceled(DownloadTask task) {
										
									}
								});
							}
							// Returning here keeps a handled response from reaching the "10003"
							// report below.
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Reached when the body is empty, is not JSON, has no "url", or parsing threw.
				if (listener != null) {
					PluginUtils.println(result);
					listener.onFailure("10003"); // error
				}
			}
			@Override
			public void onFailure(String text) {
				if (listener != null) {
					listener.onFailure("10002"); //network
				}
			}
		}, new String[] { "v", "1", "a", "sales", "appid", getAppID(), "lang", lang.toString(), "idx", "" + idx });
	}

	@Override
	public void requestMSecTime(final OnDataLoadedListener listener) {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					requestMSecTime(listener);
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			if (listener != null) {
				listener.onFailure("10001");
			}
			return;
		}
		
		HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(listener),
			new String[] { "v", "1", "a", "msectime", "appid", getAppID() });
		
	}

	@Override
	public void requestExtra(final int version, final OnDataLoadedListener listener) {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					requestExtra(version, listener);
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			if (listener != null) {
				listener.onFailure("10001");
			}
			return;
		}
		
		HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(listener),
			new String[] { "v", "1", "a", "extra", "appid", getAppID(), "version", "" + version });
		
	}

	@Override
	public void requestExtra(final int version, final String key, final OnDataLoadedListener listener) {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					requestExtra(version, key, listener);
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			if (listener != null) {
				listener.onFailure("10001");
			}
			return;
		}
		
		HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(listener),
			new String[] { "v", "1", "a", "extra", "appid", getAppID(), "version", "" + version, "key", key });
		
	}

	@Override
	public void requestName(final OnDataLoadedListener listener) {
		
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					requestName(listener);
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			if (listener != null) {
				listener.onFailure("10001");
			}
			return;
		}
		
		if (ensureSignedIn(new OnDataLoadedListener() {
			@Override
			public void onSuccess(final String result) {
				HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(listener),
					new String[] { "v", "1", "a", "name", "appid", getAppID(), "uid", uid });
			}
			@Override
			public void onFailure(final String code) {
				if (listener != null) {
					listener.onFailure("10004"); //sign failure
				}
			}
		})) {
			HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(listener),
				new String[] { "v", "1", "a", "name", "appid", getAppID(), "uid", uid });
		}
		
	}

	@Override
	public void submitName(final String name, final OnSubmitListener listener) {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					submitName(name, listener);
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			if (listener != null) {
				listener.onResult(SUBMIT_RESULT.FAILURE);
			}
			return;
		}
		
		HttpHelper.IReceiveListener receiver = new HttpHelper.IReceiveListener() {
			@Override
			public void onSuccess(byte[] byteArray) throws Exception {
				String result = "";
				if (byteArray != null && byteArray.length > 0) {
					result = new String(byteArray).trim();
				}
				if (listener != null) {
					listener.onResult(SUBMIT_RESULT.parseString(result));
				}
			}
			@Override
			public void onFailure(String text) {
				if (listener != null) {
					listener.onResult(SUBMIT_RESULT.FAILURE);
				}
			}
		};

		if (ensureSignedIn(new OnDataLoadedListener() {
			@Override
			public void onSuccess(final String result) {
				HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, receiver,
					new String[] { "v", "1", "a", "name", "appid", getAppID(), "uid", uid, "name", name });
			}
			@Override
			public void onFailure(final String code) {
				if (listener != null) {
					listener.onResult(SUBMIT_RESULT.FAILURE);
				}
			}
		})) {
			HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, receiver,
				new String[] { "v", "1", "a", "name", "appid", getAppID(), "uid", uid, "name", name });
		}
		
	}

	@Override
	public void requestUserData(final OnDataLoadedListener listener) {
		// Defaults to decoding, matching saveUserData's default of compressing.
		requestUserData(true, listener);
	}
	
	@Override
	public void requestUserData(final boolean isEncoded, final OnDataLoadedListener listener) {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					requestUserData(isEncoded, listener);
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			if (listener != null) {
				listener.onFailure("10001");
			}
			return;
		}
		
		// Data saved encoded comes back compressed: the listener gets it decompressed.
		final OnDataLoadedListener decodingListener = (isEncoded == false || listener == null) ? listener : new OnDataLoadedListener() {
			@Override
			public void onSuccess(final String data) {
				try {
					listener.onSuccess(CommonUtil.decompress(data));
				} catch (Exception e) {
					// A body that can't be decompressed is reported as "10003" instead of being
					// passed on raw.
					listener.onFailure("10003"); // error
				}
			}
			@Override
			public void onFailure(final String code) {
				listener.onFailure(code);
			}
		};
		
		if (ensureSignedIn(new OnDataLoadedListener() {
			@Override
			public void onSuccess(final String result) {
				HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(decodingListener),
					new String[] { "v", "1", "a", "userdata", "appid", getAppID(), "uid", uid });
			}
			@Override
			public void onFailure(final String code) {
				// A sign-in failure goes to the caller's own listener, not through the decoding
				// wrapper.
				if (listener != null) {
					listener.onFailure("10004"); //sign failure
				}
			}
		})) {
			HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, new IvyHttpReceiveHandler(decodingListener),
				new String[] { "v", "1", "a", "userdata", "appid", getAppID(), "uid", uid });
		}
	}

	@Override
	public void saveUserData(final String data, final OnSubmitListener listener) {
		// Defaults to compressing, which requestUserData's default decoding undoes.
		saveUserData(data, true, listener);
	}
	
	@Override
	public void saveUserData(final String dataCopy, final boolean encode, final OnSubmitListener listener) {
		// The deferred retry passes the original dataCopy, so compression happens once, after the
		// facade is ready.
		String data = dataCopy;
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					saveUserData(dataCopy, encode, listener);
				}
			});
			return;
		}
		// Null or empty data returns here without calling the listener.
		if (data == null || data.length() < 1) {
			return;
		}
		
		if (checkReady() == false) {
			if (listener != null) {
				listener.onResult(SUBMIT_RESULT.FAILURE);
			}
			return;
		}
		
		if (encode) {
			// The compressed text is what the server stores; requestUserData(true) decompresses it
			// when read back.
			data = CommonUtil.compress(data);
		}
		
		HttpHelper.IReceiveListener receiver = new HttpHelper.IReceiveListener() {
			@Override
			public void onSuccess(byte[] byteArray) throws Exception {
				String result = "";
				if (byteArray != null && byteArray.length > 0) {
					result = new String(byteArray).trim();
				}
				if (listener != null) {
					listener.onResult(SUBMIT_RESULT.parseString(result));
				}
			}
			@Override
			public void onFailure(String text) {
				if (listener != null) {
					listener.onResult(SUBMIT_RESULT.FAILURE);
				}
			}
		};

		// data is reassigned above, so the sign-in callback needs this effectively final copy.
		final String finalData = data;
		if (ensureSignedIn(new OnDataLoadedListener() {
			@Override
			public void onSuccess(final String result) {
				HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, receiver,
				        new String[] { "v", "1", "a", "userdata", "appid", getAppID(), "uid", uid, "data", finalData });
			}
			@Override
			public void onFailure(final String code) {
				if (listener != null) {
					listener.onResult(SUBMIT_RESULT.FAILURE);
				}
			}
		})) {
			HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, receiver,
				new String[] { "v", "1", "a", "userdata", "appid", getAppID(), "uid", uid, "data", data });
		}
	}

	@Override
	public void verifyCode(final String code, final OnVerifiedListener listener) {
		if (facade.ready == false) {
			facade.runWhenReady(new Facade.ICompleteListener() {
				public void	success() {
					verifyCode(code, listener);
				}
			});
			return;
		}
		
		if (checkReady() == false) {
			if (listener != null) {
				listener.onVerified(false);
			}
			return;
		}
		
		HttpHelper.IReceiveListener receiver = new HttpHelper.IReceiveListener() {
			@Override
			public void onSuccess(byte[] byteArray) throws Exception {
				String result = "";
				if (byteArray != null && byteArray.length > 0) {
					result = new String(byteArray).trim();
				}
				if (listener != null) {
					listener.onVerified(result.equals("1"));
				}
			}
			@Override
			public void onFailure(String text) {
				if (listener != null) {
					listener.onVerified(false);
				}
			}
		};

		if (ensureSignedIn(new OnDataLoadedListener() {
			@Override
			public void onSuccess(final String result) {
				HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, receiver,
				    new String[] { "v", "1", "a", "verify", "appid", getAppID(), "uid", uid, "code", code });
			}
			@Override
			public void onFailure(final String resultCode) {
				if (listener != null) {
					listener.onVerified(false);
				}
			}
		})) {
			HttpHelper.makeRequest(true, PluginConfig.CLOUD_API_URL, receiver,
			        new String[] { "v", "1", "a", "verify", "appid", getAppID(), "uid", uid, "code", code });
		}
	}
	
}

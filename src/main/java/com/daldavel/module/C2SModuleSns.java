/*
 * Static entry points for social-network account operations. Each one normalises its input and
 * hands the call to the abstract Internal method of the shared static sns instance, which a
 * concrete subclass implements. Every operation accepts either a JSON string, decoded with gson
 * into a C2SModuleArgument, or an argument object, with an optional completion handler. A missing
 * handler is replaced by one that reports the result to C2SModule.delegate under that operation's
 * C2SModuleApi id. Login, Logout and Unregister wrap the handler, so the shared social, push,
 * tracking and login-user-info state is updated before the caller's handler runs. Guest
 * credentials are written to or removed from Property storage directly, with no subclass call.
 */
package com.daldavel.module;

import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldavel.module.C2SModuleError.Code;
import com.daldavel.module.internal.sns.hub.C2SModuleSnsHub;
import com.daldavel.module.mercury.Mercury;
import com.daldavel.peppermint.Peppermint;
import com.galvivo.base.Property;

import java.util.HashMap;

/**
 * Abstract base for one back end. Subclasses supply Initialize and the Internal methods. The
 * static methods reach an implementation only through the static sns reference, so that must be
 * set before any of them is called.
 */
public abstract class C2SModuleSns extends C2SModule {
    
    public String formalVid = null;    
    /**
     * Instance field, separate from the local sessionToken read inside Login's wrapper. That value
     * goes to C2SModuleLoginUserInfo, not here.
     */
    public String sessionToken = null;

    public String selectUrl = null;
    
    private int social_dialog_id = 0;
    
    public String usedVid_userid = null;

    public int newMessageCount = 0;
    public int newFriendCount = 0;
    public int newRequestCount = 0;
    
    /**
     * Per-instance lookups in both directions, vid to uid and uid to vid. Both start empty, and
     * nothing in this class writes to them.
     */
    public HashMap<String, String> vid2uid = new HashMap<String, String>();
    public HashMap<String, String> uid2vid = new HashMap<String, String>();
    
    public String appScopedId = null;
    
    /**
     * Logging is off by default. TAG is protected and not final, so a subclass may replace it.
     */
    protected boolean isShowLog = false;
    protected String TAG = "hub log";

    private RelativeLayout topLayout;
    private ImageView hiveLogo;
    private ImageView closeButton; 
    private TextView closeButtonText;
    private ProgressBar _spinner;

    public static final String IS_AUTHORIZED = "akfiekslfkeifjalgr";
    
    /**
     * Callback for Initialize. It receives a C2SModuleError describing the outcome of setup.
     */
    public interface C2SModuleSnsInitCompletionHandler {
        void onComplete(C2SModuleError t);
    }
    
    /**
     * Returns the auto-login type stored on social. A null social, or a null or empty type, yields
     * "". In this class Login writes "platform" or "guest", while Logout and Unregister write
     * "authorized" or "".
     */
    public static String GetLoginType() {
    	
    	if(C2SModuleSns.social == null)
    		return "";
    	
    	return (!TextUtils.isEmpty(social.autoLoginType)) ? social.autoLoginType : "";
    }
    
    /**
     * Passes the PGS flag straight through from Peppermint, without caching it.
     */
    public static int GetIsPGS() {
        return Peppermint.getIsPGS();
    }

    /**
     * String overloads share one pattern. A null or empty string leaves arg null, and the argument
     * overload then replaces it with an empty C2SModuleArgument. A string gson cannot parse
     * returns an InvalidJsonFormat error built from the exception message, and no handler is ever
     * called. For example, "{bad" returns at once, while "" goes on to the implementation with
     * empty arguments.
     */
    public static C2SModuleError PGSLoginProc(String strArg) {

        C2SModuleArgument arg = null;
        
        if (strArg != null && !strArg.isEmpty()) {

            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);
            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;
            }
        }
        return PGSLoginProc(arg, null);
    }
    
    /**
     * Same parsing as the single-string form; the handler is forwarded unchanged, null included.
     */
    public static C2SModuleError PGSLoginProc(String strArg, C2SModuleCompletionHandler handler) {

        C2SModuleArgument arg = null;

        if (strArg != null && !strArg.isEmpty()) {

            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);
            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;
            }
        }

        return PGSLoginProc(arg, handler);
    }

    public static C2SModuleError PGSLoginProc(C2SModuleArgument arg) {
        return PGSLoginProc(arg, null);
    }

    /**
     * After this point arg and handler are both non-null, so PGSLoginProcInternal can use them
     * without checks.
     */
    public static C2SModuleError PGSLoginProc(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {

        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        // Without a caller handler, the result reaches the global delegate tagged SnsPGSLoginProc.
        // This needs C2SModule.delegate to be set by the time the handler runs.
        if (handler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument callbackArg, C2SModuleError t) {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.SnsPGSLoginProc, callbackArg, t);
                }
            };
        }
        // The implementation's return value is handed back unchanged. The completion result
        // reaches the caller only through the handler.
        return sns.PGSLoginProcInternal(arg, handler);
    }

    /**
     * Session overloads follow the PGSLoginProc pattern: a bad string returns InvalidJsonFormat,
     * and an empty string means empty arguments.
     */
    public static C2SModuleError Session(String strArg) {

        C2SModuleArgument arg = null;

        if (strArg != null && !strArg.isEmpty()) {

            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);
            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;
            }
        }
        return Session(arg, null);
    }

    public static C2SModuleError Session(String strArg, C2SModuleCompletionHandler handler) {
 
        C2SModuleArgument arg = null;

        if (strArg != null && !strArg.isEmpty()) {

            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);
            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;
            }
        }
        return Session(arg, handler);
    }
    
    public static C2SModuleError Session(C2SModuleArgument arg)
    {
        return Session(arg, null);
    }
    
    /**
     * The core Session overload defaults a null arg and handler, then delegates to
     * SessionInternal. This class touches no shared state here.
     */
    public static C2SModuleError Session(C2SModuleArgument arg, C2SModuleCompletionHandler handler)
    {
        if(arg == null)
            arg = new C2SModuleArgument();
        
        if(handler == null)
        {
            handler = new C2SModuleCompletionHandler() {    
                @Override
                public void onComplete(C2SModuleArgument callbackArg, C2SModuleError t) {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.SnsSession, callbackArg, t);
                }
            };
        }            
        
        return sns.SessionInternal(arg, handler);
    }
    
    
    /**
     * Connect overloads parse and default exactly as Session does.
     */
    public static C2SModuleError Connect(String strArg)
    {
        C2SModuleArgument arg = null;
            
        if (strArg != null && !strArg.isEmpty()) {
                
            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);               
            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;                 
            }                   
        }                      
        return Connect(arg, null);
    }
        
    
    public static C2SModuleError Connect(String strArg, C2SModuleCompletionHandler handler)
    {          
        C2SModuleArgument arg = null;
            
        if (strArg != null && !strArg.isEmpty()) {
                
            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);
                    
            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;                 
            }                   
        }               
        return Connect(arg, handler);        
    }

    public static C2SModuleError Connect(C2SModuleArgument arg)
    {
        return Connect(arg, null);
    }

    /**
     * The default handler reports under SnsConnect. Connecting changes no vid, uid or login type
     * in this class.
     */
    public static C2SModuleError Connect(C2SModuleArgument arg, C2SModuleCompletionHandler handler)
    {
        if (arg == null)
            arg = new C2SModuleArgument();
        
        if (handler == null)
        {
            handler = new C2SModuleCompletionHandler() {    
                @Override
                public void onComplete(C2SModuleArgument callbackArg, C2SModuleError t) {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.SnsConnect, callbackArg, t);
                }
            };
        }                     
        return sns.ConnectInternal(arg, handler);    
    }

    /**
     * Login string overloads differ from the others only in the API they lead to.
     */
    public static C2SModuleError Login(String strArg) {
        C2SModuleArgument arg = null;

        if (strArg != null && !strArg.isEmpty()) {
            
            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);
                
            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;                 
            }                   
        }               
        return Login(arg, null);        
    }
    
    public static C2SModuleError Login(String strArg, C2SModuleCompletionHandler handler) {

        C2SModuleArgument arg = null;
        
        if (strArg != null && !strArg.isEmpty()) {
            
            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);
                    
            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;                 
            }                   
        }      
        return Login(arg, handler);        
    }

    public static C2SModuleError Login(C2SModuleArgument arg) {
        return Login(arg, null);
    }

    /**
     * Login is the one path here that records a new identity on social and push.
     */
    public static C2SModuleError Login(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        if (arg == null)
            arg = new C2SModuleArgument();

        if (handler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument callbackArg, C2SModuleError t) {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.SnsLogin, callbackArg, t);
                }
            };
        }

        // Stores the logged-in identity before passing the result on
        final C2SModuleCompletionHandler returnHandler = handler;
        // The caller's handler, default or supplied, is captured as returnHandler so this wrapper
        // can run first. The implementation therefore only ever sees the wrapper.
        C2SModuleCompletionHandler loginInternalHandler = new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument callbackArg, C2SModuleError t) {
                // State is updated only on success. On error nothing changes, but the caller is
                // still notified below.
                if (t == null) {
                    String vid = callbackArg.getString("vid");
                    String uid = callbackArg.getString("uid");
                    String sessionToken = callbackArg.getString("sessionToken");
                    String uidSession = callbackArg.getString("uidSession");
                    // A null vid leaves the previous social.vid in place. Push receives the new
                    // vid only when libPush exists.
                    if (vid != null) {
                        social.vid = vid;
                        if (push.libPush != null)
                            push.libPush.setVID(vid);
                    }

                    // The presence of uid decides the login type. A result with uid "u1" sets
                    // "platform", stores the uid and hands it to Mercury. A result without uid
                    // sets "guest" and leaves any earlier social.uid untouched.
                    if (uid != null) {
                        social.autoLoginType = "platform";
                        social.uid = uid;
                        Mercury.setUid(uid);
                    } else {
                        social.autoLoginType = "guest";
                    }
                    
                    // All four values are stored together, each possibly null, whichever branch
                    // ran above.
                    C2SModuleLoginUserInfo.getInstance().setLoginUserInfo(uid, uidSession, vid, sessionToken);
                }
                // Runs on both success and error, and always after the state update, so the
                // handler sees the new identity.
                returnHandler.onComplete(callbackArg, t);
            }
        };
          
        return sns.LoginInternal(arg, loginInternalHandler);
    }

    public static C2SModuleError Logout(String strArg) {
        C2SModuleArgument arg = null;

        if (strArg != null && !strArg.isEmpty()) {

            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);

            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;
            }
        }
        return Logout(arg, null);
    }

    public static C2SModuleError Logout(String strArg, C2SModuleCompletionHandler handler) {
        C2SModuleArgument arg = null;
        
        if (strArg != null && !strArg.isEmpty()) {
            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);
                    
            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;                 
            }                   
        }      
        return Logout(arg, handler);
    }

    public static C2SModuleError Logout(C2SModuleArgument arg) {
        return Logout(arg, null);
    }

    /**
     * Logout wraps the handler the same way Login does, but it clears identity instead of setting
     * it.
     */
    public static C2SModuleError Logout(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        if (arg == null)
            arg = new C2SModuleArgument();

        if (handler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument callbackArg, C2SModuleError t) {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.SnsLogout, callbackArg, t);
                }
            };
        }

        final C2SModuleCompletionHandler returnHandler = handler;
        C2SModuleCompletionHandler logoutInternal = new C2SModuleCompletionHandler() {
            @Override
            public void onComplete(C2SModuleArgument callbackArg, C2SModuleError t) {

                // Service is read from callbackArg before anything else and without looking at t.
                // Whether state is cleared therefore depends only on the service value.
                String service = callbackArg.getString("service");

                // A facebook logout keeps the platform session
                if (!"facebook".equals(service)) {
                    // The login type drops back to "authorized" when social.isAuthorized is true,
                    // otherwise to "". A null or any non-"facebook" service takes this branch.
                    social.autoLoginType = (social.isAuthorized ? "authorized" : "");
                    social.vid = null;
                    social.uid = null;
                    // As in Login, push may not be set up, so its vid is cleared only when
                    // libPush is present.
                    if (push.libPush != null)
                        push.libPush.setVID(null);

                    // Tracking is reset only on this path; Unregister does not reset it.
                    if (tracking != null)
                        tracking.reset();

                    // This empties the same singleton that Login filled, so later reads see no
                    // user.
                    C2SModuleLoginUserInfo.getInstance().clear();
                }
                
                // The caller is notified in every case, after any clearing.
                returnHandler.onComplete(callbackArg, t);
            }
        };

        return sns.LogoutInternal(arg, logoutInternal);
    }

    public static C2SModuleError Unregister(String strArg) {
        C2SModuleArgument arg = null;

        if (strArg != null && !strArg.isEmpty()) {

            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);

            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;
            }
        }
        return Unregister(arg, null);
    }

    public static C2SModuleError Unregister(String strArg, C2SModuleCompletionHandler handler) {
 
        C2SModuleArgument arg = null;

        if (strArg != null && !strArg.isEmpty()) {

            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);

            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;
            }
        }
        return Unregister(arg, handler);
    }

    public static C2SModuleError Unregister(C2SModuleArgument arg) {
        return Unregister(arg, null);
    }

    /**
     * Unregister clears identity like Logout, and it also resets the user's agreement state.
     */
    public static C2SModuleError Unregister(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        if (arg == null)
            arg = new C2SModuleArgument();

        if (handler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument callbackArg, C2SModuleError t) {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.SnsUnregister, callbackArg, t);
                }
            };
        }

        final C2SModuleCompletionHandler returnHandler = handler;
        C2SModuleCompletionHandler unregisterInternal = new C2SModuleCompletionHandler() {            
            @Override
            public void onComplete(C2SModuleArgument callbackArg, C2SModuleError t) {
                // Unlike Logout, clearing here happens only when t is null, and it ignores any
                // service value.
                if (t == null) {
                    social.autoLoginType = (social.isAuthorized ? "authorized" : "");
                    social.vid = null;
                    social.uid = null;                    
                    if (push.libPush != null)
                        push.libPush.setVID(null);
                    C2SModuleLoginUserInfo.getInstance().clear();
                    // This goes beyond what Logout clears. It needs social.libActiveUser to be
                    // non-null.
                    social.libActiveUser.resetUserAgree();
                }                
                returnHandler.onComplete(callbackArg, t);
            }
        };

        return sns.UnregisterInternal(arg, unregisterInternal);
    }

    public static C2SModuleError User(String strArg) {
        C2SModuleArgument arg = null;

        if (strArg != null && !strArg.isEmpty()) {

            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);

            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;
            }
        }
        return User(arg, null);
    }
    
    public static C2SModuleError User(String strArg, C2SModuleCompletionHandler handler) {
        C2SModuleArgument arg = null;

        if (strArg != null && !strArg.isEmpty()) {
            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);

            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;
            }
        }
        return User(arg, handler);
    }

    public static C2SModuleError User(C2SModuleArgument arg) {
        return User(arg, null);
    }

    /**
     * User, Friends, Message, Post and Show all follow this pattern: they default arg and handler,
     * report under their own C2SModuleApi id, and pass the result straight back.
     */
    public static C2SModuleError User(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        if (handler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument callbackArg, C2SModuleError t) {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.SnsUser, callbackArg, t);
                }
            };
        }

        return sns.UserInternal(arg, handler);
    }

    public static C2SModuleError Friends(String strArg) {
        C2SModuleArgument arg = null;

        if (strArg != null && !strArg.isEmpty()) {

            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);
            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;
            }
        }
        return Friends(arg, null);
    }
    
    public static C2SModuleError Friends(String strArg, C2SModuleCompletionHandler handler) {
        C2SModuleArgument arg = null;

        if (strArg != null && !strArg.isEmpty()) {

            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);                
            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;
            }
        }
        return Friends(arg, handler);
    }

    public static C2SModuleError Friends(C2SModuleArgument arg) {
        return Friends(arg, null);
    }

    /**
     * Friends passes through with no change to shared state.
     */
    public static C2SModuleError Friends(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        if (handler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument callbackArg, C2SModuleError t) {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.SnsFriends, callbackArg, t);
                }
            };
        }

        return sns.FriendsInternal(arg, handler);
    }

    public static C2SModuleError Message(String strArg) {

        C2SModuleArgument arg = null;

        if (strArg != null && !strArg.isEmpty()) {

            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);
            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;
            }
        }
        return Message(arg, null);
    }

    public static C2SModuleError Message(String strArg, C2SModuleCompletionHandler handler) {

        C2SModuleArgument arg = null;

        if (strArg != null && !strArg.isEmpty()) {

            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);

            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;
            }
        }
        return Message(arg, handler);
    }

    public static C2SModuleError Message(C2SModuleArgument arg) {
        return Message(arg, null);
    }

    /**
     * Message passes through with no change to shared state.
     */
    public static C2SModuleError Message(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        if (handler == null) {
            handler = new C2SModuleCompletionHandler() {
                @Override
                public void onComplete(C2SModuleArgument callbackArg, C2SModuleError t) {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.SnsMessage, callbackArg, t);
                }
            };
        }

        return sns.MessageInternal(arg, handler);
    }

    public static C2SModuleError Post(String strArg) {
        C2SModuleArgument arg = null;

        if (strArg != null && !strArg.isEmpty()) {

            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);
            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;
            }
        }
        return Post(arg, null);
    }

    public static C2SModuleError Post(String strArg, C2SModuleCompletionHandler handler) {
        C2SModuleArgument arg = null;

        if (strArg != null && !strArg.isEmpty()) {

            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);

            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;
            }
        }
        return Post(arg, handler);
    }

    public static C2SModuleError Post(C2SModuleArgument arg) {
        return Post(arg, null);
    }

    /**
     * Post passes through with no change to shared state.
     */
    public static C2SModuleError Post(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        if (handler == null) {
            handler = new C2SModuleCompletionHandler() {
   
                @Override
                public void onComplete(C2SModuleArgument callbackArg, C2SModuleError t) {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.SnsPost, callbackArg, t);
                }
            };
        }

        return sns.PostInternal(arg, handler);
    }
    
    public static C2SModuleError Show(String strArg) {
        C2SModuleArgument arg = null;

        if (strArg != null && !strArg.isEmpty()) {

            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);
            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;
            }
        }
        return Show(arg, null);
    }
    
    public static C2SModuleError Show(String strArg, C2SModuleCompletionHandler handler) {
        C2SModuleArgument arg = null;

        if (strArg != null && !strArg.isEmpty()) {

            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);

            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;
            }
        }
        return Show(arg, handler);
    }
    
    public static C2SModuleError Show(C2SModuleArgument arg) {
        return Show(arg, null);
    }
    
    /**
     * Show passes through with no change to shared state.
     */
    public static C2SModuleError Show(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {
        if (arg == null) {
            arg = new C2SModuleArgument();
        }

        if (handler == null) {
            handler = new C2SModuleCompletionHandler() {
   
                @Override
                public void onComplete(C2SModuleArgument callbackArg, C2SModuleError t) {
                    C2SModule.delegate.C2SModuleResult(C2SModuleApi.SnsShow, callbackArg, t);
                }
            };
        }

        return sns.ShowInternal(arg, handler);
    }

    /**
     * Unlike the other operations, there is no default handler and no empty argument. Missing
     * either arg or handler returns InvalidArg, and the implementation is never reached.
     */
    public static C2SModuleError SaveData(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {

        if (handler == null || arg == null)
            return new C2SModuleError("invalid arg", Code.InvalidArg);

        return sns.SaveDataInternal(arg, handler);
    }

    /**
     * Only the handler is required. A null arg is passed through to LoadDataInternal as it is, so
     * implementations must accept it.
     */
    public static C2SModuleError LoadData(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {

        if (handler == null)
            return new C2SModuleError("invalid arg", Code.InvalidArg);

        return sns.LoadDataInternal(arg, handler);
    }

    
    /**
     * A null or empty string here leaves arg null, and the argument overload then returns
     * InvalidArg. Empty input is rejected by both string forms, only at different points.
     */
    public static C2SModuleError SetGuestUserInfo(String strArg) {

        C2SModuleArgument arg = null;

        if (strArg != null && !strArg.isEmpty()) {

            try {
                arg = gson.fromJson(strArg, C2SModuleArgument.class);
            } catch (Exception e) {
                C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
                return err;
            }
        }
        return SetGuestUserInfo(arg, null);
    }

    /**
     * The handler is null here, and the argument overload ignores it anyway.
     */
    public static C2SModuleError SetGuestUserInfo(C2SModuleArgument arg) {
        return SetGuestUserInfo(arg, null);
    }
    
    /**
     * This form checks for empty input before parsing, and then returns the same InvalidArg error.
     */
    public static C2SModuleError SetGuestUserInfo(String strArg, C2SModuleCompletionHandler handler) {

        if (strArg == null || strArg.isEmpty()) {
            return new C2SModuleError("invalid arg", Code.InvalidArg);
        }

        C2SModuleArgument arg = null;

        try {
            arg = gson.fromJson(strArg, C2SModuleArgument.class);
        } catch (Exception e) {
            C2SModuleError err = new C2SModuleError(e.getMessage(), Code.InvalidJsonFormat);
            return err;
        }

        return SetGuestUserInfo(arg, handler);
    }

    /**
     * Works synchronously and never calls the handler; the returned error is the only result. A
     * null arg is rejected, not defaulted.
     */
    public static C2SModuleError SetGuestUserInfo(C2SModuleArgument arg, C2SModuleCompletionHandler handler) {

        if (arg == null) {
            return new C2SModuleError("invalid arg", Code.InvalidArg);
        }

        // The match is exact and case-sensitive. "remove" deletes the stored values, while any
        // other type, null included, falls through to the store path.
        String jobType = arg.getString("type");

        // "remove" clears the stored guest credentials
        if (!TextUtils.isEmpty(jobType) && jobType.equals("remove")) {
            // The vid and session keys are removed as a pair, so neither is left behind without
            // the other.
            Property.Companion.getINSTANCE().removeValue(C2SModuleSnsHub.getGuestVidKey());
            Property.Companion.getINSTANCE().removeValue(C2SModuleSnsHub.getGuestVidSessionKey());
            return new C2SModuleError();
        }

        String guestVid = arg.getString("guestVid");
        String guestSessionToken = arg.getString("guestSessionToken");

        // Both values must be non-empty. With guestVid "g1" and guestSessionToken "t1", both keys
        // are written; if the token is missing, nothing is written and InvalidArg is returned.
        if (!TextUtils.isEmpty(guestVid) && !TextUtils.isEmpty(guestSessionToken)) {
            Property.Companion.getINSTANCE().setValue(C2SModuleSnsHub.getGuestVidKey(), guestVid, Property.PropertySaveOption.SaveEmptyString);
            Property.Companion.getINSTANCE().setValue(C2SModuleSnsHub.getGuestVidSessionKey(), guestSessionToken,
                    Property.PropertySaveOption.SaveEmptyString);
            // A no-argument C2SModuleError is what this method returns on each success path.
            return new C2SModuleError();

        } else {
            return new C2SModuleError("invalid arg", Code.InvalidArg);
        }
    }
    
    /**
     * Callback that receives a single string when a web view finishes.
     */
    public interface IPostWebView {
        void onWebViewFinish(String p);
    }

    /**
     * Setup entry point for a subclass. It reports its outcome through the init handler rather
     * than through a return value.
     */
    public abstract void Initialize(C2SModuleArgument arg, C2SModuleSnsInitCompletionHandler cmpHandler);

    /**
     * Each Internal method receives a non-null arg and handler from its public wrapper. Its return
     * value goes back to the caller unchanged. For Login, Logout and Unregister, calling the
     * handler is what updates shared state.
     */
    protected abstract C2SModuleError PGSLoginProcInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    protected abstract C2SModuleError SessionInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    protected abstract C2SModuleError ConnectInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    protected abstract C2SModuleError LoginInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    protected abstract C2SModuleError LogoutInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    protected abstract C2SModuleError UnregisterInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    protected abstract C2SModuleError UserInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    protected abstract C2SModuleError FriendsInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    protected abstract C2SModuleError MessageInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    protected abstract C2SModuleError PostInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    
    protected abstract C2SModuleError ShowInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
    
    /**
     * Called only after SaveData has confirmed that both arg and handler are non-null.
     */
    protected abstract C2SModuleError SaveDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);

    /**
     * Called with a non-null handler, but arg may be null.
     */
    protected abstract C2SModuleError LoadDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler handler);
}

/*
 * Bridges promotion requests from a calling layer to the Mercury and Offerwall libraries and back.
 * The static Info, Show and Acquisition entry points parse a JSON string or take a
 * C2SModuleArgument. Before starting a library call they push a completion handler into
 * completionHandlerList under an API key and record the request in the static callType, showType
 * and badgeType fields. The library later reports through FnMercuryCB, FnMercuryCBWithData or
 * FnOfferwallCB, which read those same fields to build the result and pop the handler under the
 * same key. Because the request fields are shared, each new request overwrites what a
 * still-pending callback will see. initialize registers the Mercury and Offerwall callbacks that
 * carry show and badge results.
 */
package com.daldavel.module;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.mercury.Mercury;
import com.daldavel.module.offerwall.Offerwall;
import com.galvivo.HiveActivity;
import com.galvivo.Promotion;
import com.galvivo.ResultAPI;
import com.galvivo.base.FileProvider;
import com.galvivo.configuration.ConfigurationImpl;
import com.galvivo.promotion.PromotionImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class C2SModulePromotion extends C2SModule
{
    final String SOCIAL_LOGIN           = "social_login";
    final String SOCIAL_CAFE            = "social_cafe";
    final String SOCIAL_INQUERY         = "social_inquery";
    final String MERCURY_SHOW           = "mercury_show";
    final String OFFERWALL_SHOW         = "offerwall_show";
    final String SOCIAL_MESSAGE         = "social_message";
    final String SOCIAL_INVITATION      = "social_invitation";
    final String SOCIAL_SELECT          = "social_select";
    final String GAME_                  = "game_";
    final String GAME_IAPSTORE          = "game_iapstore";
    final String GAME_POSTBOX           = "game_postbox";

    /**
     * Built in the constructor and configured in initialize; the static callbacks reach these
     * through promotion rather than through this.
     */
    public Mercury libMercury           = null;
    public Offerwall libOfferwall       = null;



    /**
     * Handles Mercury state codes for the callback registered in initialize. Its action depends on
     * callType. For a show request it turns close, go-back and network events into the result of
     * the pending PromotionShow handler, and forwards video events to the delegate. For a badge
     * request it answers PromotionInfo. When callType is null or "viewInfo", every state is
     * ignored.
     */
    private class FnMercuryCB implements Mercury.MercuryCB
    {
        public void mercuryCallBack(int state)
        {
            if(CALL_TYPE_SHOW.equals(callType))
            {
                switch(state)
                {
                    // opened
                    case Mercury.MERCURY_FULL_BANNER_OPENED:
                    case Mercury.MERCURY_MAIN_PAGE_OPENED:
                    case Mercury.MERCURY_NOTICE_ONLY_OPENED:
                    case Mercury.MERCURY_CUSTOM_OPENED:
                        // Opening a view produces no result; the PromotionShow handler stays
                        // pushed until a close, go-back or error state pops it.
                        break;

                    // closed
                    case Mercury.MERCURY_FULL_BANNER_CLOSED:
                    case Mercury.MERCURY_MAIN_PAGE_CLOSED:
                    case Mercury.MERCURY_NOTICE_ONLY_CLOSED:
                    case Mercury.MERCURY_CUSTOM_CLOSED:
                    case Mercury.MERCURY_CUSTOM_VIEW_CLOSED:
                    {
                        // Close handling is posted to the UI thread of the recent activity, so the
                        // handler, and the delegate it may call, run there. The result carries
                        // showType as "type", "state" as "close", and the offerwall state when the
                        // offerwall library exists. For example, after Show with type
                        // "fullBanner", closing pops {"type":"fullBanner","state":"close",...}.
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                C2SModuleArgument argument = new C2SModuleArgument();

                                argument.put("type", showType);

                                if (promotion != null && promotion.libOfferwall != null)
                                {
                                    argument.put("offerwallState", promotion.libOfferwall.getOfferwallState());
                                }

                                argument.put("state", "close");

                                completionHandlerList.Pop(C2SModuleApi.PromotionShow, argument, null);
                            }
                        });

                        break;
                    }

                    // More-games close pops directly on the callback's thread, not through
                    // runOnUiThread. "finishApp" is 0 here and -1 for the termination variant
                    // below, so the receiver can tell the two closes apart. Both values are added
                    // only when libMercury is non-null.
                    case Mercury.MERCURY_MOREGAMES_CLOSED:
                    {
                        C2SModuleArgument argument = new C2SModuleArgument();
                        argument.put("type", showType);

                        if (promotion != null && promotion.libMercury != null)
                        {
                            argument.put("finishApp", 0);
                        }

                        completionHandlerList.Pop(C2SModuleApi.PromotionShow, argument, null);
                        break;
                    }

                    case Mercury.MERCURY_MOREGAMES_CLOSED_WITH_APP_TERMINATION:
                    {
                        C2SModuleArgument argument = new C2SModuleArgument();
                        argument.put("type", showType);

                        if (promotion != null && promotion.libMercury != null)
                        {
                            argument.put("finishApp", -1);
                        }

                        completionHandlerList.Pop(C2SModuleApi.PromotionShow, argument, null);
                        break;
                    }

                    // network disconnected
                    case Mercury.MERCURY_NETWORK_DISCONNECTED:
                        // Show pushes no handler for type "review", and this check keeps the
                        // disconnect error from being popped in that case. For other show types it
                        // fails the pending handler with FailOperation.
                        if(!showType.equals("review"))
                            completionHandlerList.Pop(C2SModuleApi.PromotionShow, null, new C2SModuleError("MERCURY_NETWORK_DISCONNECT", C2SModuleError.Code.FailOperation));
                    break;

                    // video started
                    case Mercury.MERCURY_VIDEO_PROMOTION_START:
                    {
                        // Video start and finish go straight to the delegate under
                        // PromotionPlayback rather than through completionHandlerList. This leaves
                        // the pending PromotionShow handler in place for the later close. The
                        // argument is final so the UI-thread runnable can capture it.
                        final C2SModuleArgument delegateArgVideoStart = new C2SModuleArgument();
                        delegateArgVideoStart.put("state", "start");

                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                delegate.C2SModuleResult(C2SModuleApi.PromotionPlayback, delegateArgVideoStart, null);
                            }
                        });

                        break;
                    }
                    // video finished
                    case Mercury.MERCURY_VIDEO_PROMOTION_FINISH:
                    {
                        final C2SModuleArgument delegateArgVideoFinish = new C2SModuleArgument();
                        delegateArgVideoFinish.put("state", "finish");

                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                delegate.C2SModuleResult(C2SModuleApi.PromotionPlayback, delegateArgVideoFinish, null);
                            }
                        });

                        break;
                    }

                    // Go-back states pop the show handler the same way a close does, but with
                    // "state" set to "goback".
                    case Mercury.MERCURY_MAIN_PAGE_GOBACK:
                    case Mercury.MERCURY_NOTICE_ONLY_GOBACK:
                    case Mercury.MERCURY_CUSTOM_BOARD_GOBACK:
                    case Mercury.MERCURY_CUSTOM_VIEW_GOBACK:
                    {
                        HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                C2SModuleArgument argument = new C2SModuleArgument();

                                argument.put("type", showType);

                                if (promotion != null && promotion.libOfferwall != null)
                                {
                                    argument.put("offerwallState", promotion.libOfferwall.getOfferwallState());
                                }

                                argument.put("state", "goback");

                                completionHandlerList.Pop(C2SModuleApi.PromotionShow, argument, null);
                            }
                        });

                        break;
                    }

                    // Any unlisted state leaves the pending handler untouched.
                    default:
                        break;
                }
            }
            else if(CALL_TYPE_BADGE_INFO.equals(callType))
            {
                // For a badge request, badgeType holds the code Info passed to mercuryGetBadge,
                // and only a callback for that same code answers. viewId is the numeric badgeType
                // for "customWebview" and showType otherwise. A "notice" or "event" request
                // therefore reports "main", because Info maps both to the main-page badge.
                if(badgeType == state)
                {
                    C2SModuleArgument argument = new C2SModuleArgument();
                    argument.put("type", "badge");
                    if(showType.equals("customWebview"))
                        argument.put("viewId", badgeType);
                    else
                        argument.put("viewId", showType);

                    if (promotion != null && promotion.libMercury != null)
                    {
                        // -25 marks a new badge
                        argument.put("badgeType", promotion.libMercury.mercuryGetBadgeType(state) == Mercury.MERCURY_BADGE_TYPE_NEW ? "new" : "none");
                    }

                    completionHandlerList.Pop(C2SModuleApi.PromotionInfo, argument, null);
                }
                else if(state == Mercury.MERCURY_BADGE_FOR_NONE)
                {
                    // The "none" state answers any pending badge request, whichever code was asked
                    // for, with badgeType "none". A state matching neither this nor badgeType
                    // leaves the handler pushed.
                    C2SModuleArgument argument = new C2SModuleArgument();
                    argument.put("type", "badge");
                    if(showType.equals("customWebview"))
                        argument.put("viewId", badgeType);
                    else
                        argument.put("viewId", showType);

                    if (promotion != null && promotion.libMercury != null)
                    {
                        argument.put("badgeType", "none");
                    }

                    completionHandlerList.Pop(C2SModuleApi.PromotionInfo, argument, null);
                }
            }
        }
    }

    /**
     * Receives the answer to mercuryGetCustomViewInfo. Info passes a new instance with each call,
     * and the class is static, so it reads only the static request fields. It acts only while
     * callType is "viewInfo": state 0 pops PromotionInfo with the view data, and any other state
     * pops a FailOperation error.
     */
    private static class FnMercuryCBWithData implements Mercury.MercuryCBWithData
    {
        @Override
        public void mercuryCallBackWithData(int state, String data)
        {
            if(callType.equals(CALL_TYPE_VIEW_INFO))
            {
                if(state == 0)
                {
                    C2SModuleArgument argument = new C2SModuleArgument();
                    argument.put("type", "view");

                    if(showType.equals("customWebview"))
                        argument.put("viewId", badgeType);
                    else
                        argument.put("viewId", showType);

                    // The data string is parsed and re-serialized as JSON. If it does not parse,
                    // the trace is printed and the result is still popped, just without a "data"
                    // key.
                    try
                    {
                        argument.put("data", new JSONObject(data).toString());
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    completionHandlerList.Pop(C2SModuleApi.PromotionInfo, argument, null);
                }
                else
                {
                    completionHandlerList.Pop(C2SModuleApi.PromotionInfo, null, new C2SModuleError("Mercury data error.", C2SModuleError.Code.FailOperation));
                }
            }
        }
    }

    /**
     * Turns Offerwall state codes into results under PromotionShow. Unlike FnMercuryCB it does not
     * check callType, so these codes act whatever request was made last.
     */
    private class FnOfferwallCB implements Offerwall.OfferwallCB
    {
        public void offerwallCallBack(int offerwallState)
        {
            switch(offerwallState)
            {
                // activation / deactivation
                case Offerwall.OFFERWALL_DEACTIVATION:
                case Offerwall.OFFERWALL_ACTIVATION:
                    // Activation changes are not tied to a request: they go straight to the
                    // delegate with the raw state and pop nothing. The runnable may capture
                    // offerwallState because the parameter is never reassigned.
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            final C2SModuleArgument delegateArg = new C2SModuleArgument();
                            delegateArg.put("offerwallState", offerwallState);

                            delegate.C2SModuleResult(C2SModuleApi.PromotionShow, delegateArg, null);
                        }
                    });
                    break;

                // network disconnected
                case Offerwall.OFFERWALL_NETWORK_DISCONNECT:
                    // Fails the pending PromotionShow handler on the callback thread, not the UI
                    // thread.
                    completionHandlerList.Pop(C2SModuleApi.PromotionShow, null, new C2SModuleError("MERCURY_NETWORK_DISCONNECT", C2SModuleError.Code.FailOperation));
                    break;

                // closed
                case Offerwall.OFFERWALL_CLOSE:
                {
                    // Close pops on the UI thread with "type" fixed to "offerwall". The state is
                    // read again from libOfferwall at that moment instead of using the callback's
                    // argument.
                    HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            C2SModuleArgument argument = new C2SModuleArgument();

                            argument.put("type", "offerwall");

                            if (promotion != null && promotion.libOfferwall != null)
                            {
                                argument.put("offerwallState", promotion.libOfferwall.getOfferwallState());
                            }

                            completionHandlerList.Pop(C2SModuleApi.PromotionShow, argument, null);
                        }
                    });

                    break;
                }

                // OFFERWALL_OPEN and any other code fall here and produce nothing.
                default:
                    break;
            }
        }
    }

    /**
     * Values of callType; the callbacks compare against them to decide whether a state belongs to
     * the current request.
     */
    private static final String CALL_TYPE_SHOW         = "show";
    private static final String CALL_TYPE_BADGE_INFO   = "badgeInfo";
    private static final String CALL_TYPE_VIEW_INFO    = "viewInfo";

    /**
     * Shared by every instance and all three callbacks. callType says which kind of request is
     * pending, showType which view, and badgeType the badge code or custom view id. Info and Show
     * set them before starting a library call, and clear callType when the type is rejected.
     */
    private static String callType = null;
    private static String showType = null;
    private static int badgeType = 0;

    /**
     * Needs a recent activity from HiveActivity.INSTANCE at construction, since both libraries are
     * built with it. No callbacks are attached until initialize.
     */
    public C2SModulePromotion()
    {
        this.libMercury     = new Mercury(HiveActivity.INSTANCE.getRecentActivity());
        this.libOfferwall   = new Offerwall(HiveActivity.INSTANCE.getRecentActivity());
    }

    /**
     * Returns the live offerwall state, or OFFERWALL_DEACTIVATION when there is no promotion
     * instance or offerwall library yet.
     */
    public static int GetOfferwallState()
    {
        if(promotion != null && promotion.libOfferwall != null)
            return promotion.libOfferwall.getOfferwallState();

        return Offerwall.OFFERWALL_DEACTIVATION;
    }

    /**
     * A null or empty string skips parsing and becomes an empty argument further down. A string
     * Gson cannot read returns InvalidJsonFormat with the parser's message and starts nothing.
     */
    public static C2SModuleError Info(String argumentJSONString)
    {
        C2SModuleArgument argument = null;
        if(argumentJSONString != null && !argumentJSONString.isEmpty())
        {
            try
            {
                argument = gson.fromJson(argumentJSONString, C2SModuleArgument.class);
            }
            catch(Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Info(argument);
    }

    /**
     * Same parsing as the one-argument form, but passes the caller's completion through.
     */
    public static C2SModuleError Info(String argumentJSONString, C2SModuleCompletionHandler completion)
    {

        C2SModuleArgument argument = null;
        if(argumentJSONString != null && !argumentJSONString.isEmpty())
        {
            try
            {
                argument = gson.fromJson(argumentJSONString, C2SModuleArgument.class);
            }
            catch(Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Info(argument, completion);
    }

    /**
     * Passes no completion, so the result reaches the delegate under PromotionInfo.
     */
    public static C2SModuleError Info(C2SModuleArgument argument)
    {
        return Info(argument, null);
    }

    /**
     * Reports badge or view info for one promotion view. A validation failure returns an error
     * without pushing a handler. Once a handler is pushed, the answer arrives later through
     * FnMercuryCB for badges or FnMercuryCBWithData for views. A type other than "badge" or
     * "view", including a missing one, falls through and returns the plain result without starting
     * anything.
     */
    public static C2SModuleError Info(C2SModuleArgument argument, C2SModuleCompletionHandler completion)
    {
        if(argument == null)
            argument = new C2SModuleArgument();

        if(completion == null)
        {
            completion = new C2SModuleCompletionHandler()
            {
                @Override
                public void onComplete(C2SModuleArgument argument, C2SModuleError error)
                {
                    delegate.C2SModuleResult(C2SModuleApi.PromotionInfo, argument, error);
                }
            };
        }

        // The login check comes after the completion is defaulted but before any state is touched,
        // so a NeedLogin return leaves callType and the handler list unchanged.
        if(social.vid == null)
        {
            return new C2SModuleError("virtual id is missing", C2SModuleError.Code.NeedLogin);
        }

        String type = argument.getString("type");
        if("badge".equals(type))
        {
            callType = CALL_TYPE_BADGE_INFO;

            // A non-zero numeric viewId selects a custom web view and is itself the badge code; 0
            // makes the code read viewId as a name instead. Example: {"type":"badge","viewId":7}
            // sets showType "customWebview" and badgeType 7, then asks Mercury for badge 7.
            int viewId = argument.getInteger("viewId");
            if(viewId != 0)
            {
                // The handler and badgeType must be in place before mercuryGetBadge, because the
                // callback pops as soon as the library answers and compares the state with
                // badgeType.
                completionHandlerList.Push(C2SModuleApi.PromotionInfo, completion);

                showType = "customWebview";
                badgeType = viewId;

                promotion.libMercury.mercuryGetBadge(viewId);
            }
            else
            {
                // Names map to Mercury badge constants. "notice" and "event" share the main-page
                // badge and showType "main", so their answers report viewId "main".
                String strViewId = argument.getString("viewId");

                if("fullBanner".equals(strViewId))
                {
                    showType = "fullBanner";
                    badgeType = Mercury.MERCURY_BADGE_FOR_FULL_BANNER;
                }
                else if("main".equals(strViewId))
                {
                    showType = "main";
                    badgeType = Mercury.MERCURY_BADGE_FOR_MAIN_PAGE;
                }
                else if("notice".equals(strViewId))
                {
                    showType = "main";
                    badgeType = Mercury.MERCURY_BADGE_FOR_MAIN_PAGE;
                }
                else if("event".equals(strViewId))
                {
                    showType = "main";
                    badgeType = Mercury.MERCURY_BADGE_FOR_MAIN_PAGE;
                }
                else if("noticeOnly".equals(strViewId))
                {
                    showType = "noticeOnly";
                    badgeType = Mercury.MERCURY_BADGE_FOR_NOTICE_ONLY;
                }
                else
                {
                    // An unknown name clears callType and badgeType before returning InvalidArg,
                    // so FnMercuryCB ignores any late state; showType keeps its old value.
                    callType = null;
                    badgeType = 0;
                    return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
                }

                completionHandlerList.Push(C2SModuleApi.PromotionInfo, completion);

                promotion.libMercury.mercuryGetBadge(badgeType);
            }
        }
        else if("view".equals(type))
        {
            callType = CALL_TYPE_VIEW_INFO;

            // The view branch passes social.uid and a fresh FnMercuryCBWithData with each request.
            // badgeType is set only in the numeric case, where the callback reports it as viewId.
            String uid = social.uid;

            int viewId = argument.getInteger("viewId");
            if(viewId != 0)
            {
                showType = "customWebview";
                badgeType = viewId;
                completionHandlerList.Push(C2SModuleApi.PromotionInfo, completion);

                promotion.libMercury.mercuryGetCustomViewInfo(uid, viewId, new FnMercuryCBWithData());
            }
            else
            {
                String strViewId = argument.getString("viewId");
                if("fullBanner".equals(strViewId))
                {
                    showType = "fullBanner";
                    completionHandlerList.Push(C2SModuleApi.PromotionInfo, completion);

                    // These negative codes are the same ones Show uses for the matching non-forced
                    // type; for example, "notice" is -12 in both.
                    promotion.libMercury.mercuryGetCustomViewInfo(uid, -11, new FnMercuryCBWithData());
                }
                else if("notice".equals(strViewId))
                {
                    showType = "notice";
                    completionHandlerList.Push(C2SModuleApi.PromotionInfo, completion);

                    promotion.libMercury.mercuryGetCustomViewInfo(uid, -12, new FnMercuryCBWithData());
                }
                else if("event".equals(strViewId))
                {
                    showType = "event";
                    completionHandlerList.Push(C2SModuleApi.PromotionInfo, completion);

                    promotion.libMercury.mercuryGetCustomViewInfo(uid, -13, new FnMercuryCBWithData());
                }
                else if("noticeOnly".equals(strViewId))
                {
                    showType = "noticeOnly";
                    completionHandlerList.Push(C2SModuleApi.PromotionInfo, completion);

                    promotion.libMercury.mercuryGetCustomViewInfo(uid, -16, new FnMercuryCBWithData());
                }
                else
                {
                    // Clears callType so FnMercuryCBWithData ignores any late answer; nothing has
                    // been pushed at this point.
                    callType = null;
                    return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
                }
            }
        }

        // The no-argument error object is returned both when a request was started and when an
        // unmatched type did nothing.
        return new C2SModuleError();
    }

    /**
     * Parses like Info and forwards with no completion, so the result goes to the delegate under
     * PromotionShow.
     */
    public static C2SModuleError Show(String argumentJSONString)
    {
        C2SModuleArgument argument = null;
        if(argumentJSONString != null && !argumentJSONString.isEmpty())
        {
            try
            {
                argument = gson.fromJson(argumentJSONString, C2SModuleArgument.class);
            }
            catch(Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Show(argument, null);
    }

    /**
     * Same parsing, with the caller's completion passed through.
     */
    public static C2SModuleError Show(String argumentJSONString, C2SModuleCompletionHandler completion)
    {
        C2SModuleArgument argument = null;
        if(argumentJSONString != null && !argumentJSONString.isEmpty())
        {
            try
            {
                argument = gson.fromJson(argumentJSONString, C2SModuleArgument.class);
            }
            catch(Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Show(argument, completion);
    }

    public static C2SModuleError Show(C2SModuleArgument argument)
    {
        return Show(argument, null);
    }

    /**
     * Opens a promotion view of the requested type. Most types push a PromotionShow handler and
     * then call the Mercury or Offerwall library. FnMercuryCB or FnOfferwallCB pops that handler
     * later, when the view closes, goes back or fails. "review" and "reviewEx" push nothing and
     * only post the popup to the UI thread. An unknown type returns InvalidArg before any library
     * call.
     */
    public static C2SModuleError Show(C2SModuleArgument argument, C2SModuleCompletionHandler completion)
    {
        if(argument == null)
            argument = new C2SModuleArgument();

        if(completion == null)
        {
            completion = new C2SModuleCompletionHandler()
            {
                @Override
                public void onComplete(C2SModuleArgument argument, C2SModuleError error)
                {
                    delegate.C2SModuleResult(C2SModuleApi.PromotionShow, argument, error);
                }
            };
        }

        if(social.vid == null)
        {
            return new C2SModuleError("virtual id is missing", C2SModuleError.Code.NeedLogin);
        }

        String type = argument.getString("type");
        // "forced" selects an alternate view code for "notice", "event" and "noticeOnly".
        // "additionalInfo" is cleaned below and passed to each mercuryShowEx call and to the
        // offerwall.
        boolean forced = argument.getBoolean("forced");
        String mercury_showex_info = argument.getString("additionalInfo");
        String banner = argument.getString("fullBanner");

        // Drop line breaks that are outside quoted strings.
        if (mercury_showex_info != null && mercury_showex_info.contains("\n"))
        {
            StringBuffer mercury_showex_info_replace_source = new StringBuffer(mercury_showex_info);
            StringBuffer mercury_showex_info_replace_destination = new StringBuffer();
            int count = 0;
            // Walks the text once, counting double quotes seen so far; a newline is dropped only
            // while that count is even. Example: {"a":"x\ny"} followed by a newline. The inner
            // newline comes after three quotes and is kept; the trailing one comes after four and
            // is dropped, giving {"a":"x\ny"}. Text with no newline skips this copy entirely.
            for(int i = 0; i < mercury_showex_info_replace_source.length(); i++)
            {
                boolean flag = false;

                if(mercury_showex_info_replace_source.toString().substring(i,(i+1)).equals("\""))
                {
                    count++;
                }

                if(mercury_showex_info_replace_source.toString().substring(i,(i+1)).equals("\n"))
                {
                    flag = true;
                }

                if(count%2 != 0 || !flag)
                {
                    mercury_showex_info_replace_destination.append(mercury_showex_info_replace_source.charAt(i));
                }
            }
            mercury_showex_info = mercury_showex_info_replace_destination.toString();
        }

        // Set before the type branches so any FnMercuryCB state that arrives is handled as a show;
        // the final else resets it to null when the type is unknown.
        callType = CALL_TYPE_SHOW;

        if("notice".equals(type))
        {
            // As in Info, the handler is pushed and showType set before mercuryShowEx, because the
            // close or error callback pops this handler and reports showType. Mercury.setUid
            // receives the same uid that is passed to mercuryShowEx.
            completionHandlerList.Push(C2SModuleApi.PromotionShow, completion);
            Mercury.setUid(social.uid);

            showType = "notice";
            // forced picks -14 instead of -12. "event" and "noticeOnly" follow the same pairing
            // with -15/-13 and -17/-16, while "fullBanner" has a single code.
            if(forced)
            {
                promotion.libMercury.mercuryShowEx(social.uid, -14, mercury_showex_info);
            }
            else
            {
                promotion.libMercury.mercuryShowEx(social.uid, -12, mercury_showex_info);
            }
        }
        else if("event".equals(type))
        {
            completionHandlerList.Push(C2SModuleApi.PromotionShow, completion);
            Mercury.setUid(social.uid);

            showType = "event";
            if(forced)
            {
                promotion.libMercury.mercuryShowEx(social.uid, -15, mercury_showex_info);
            }
            else
            {
                promotion.libMercury.mercuryShowEx(social.uid, -13, mercury_showex_info);
            }
        }
        else if("fullBanner".equals(type))
        {
            completionHandlerList.Push(C2SModuleApi.PromotionShow, completion);
            Mercury.setUid(social.uid);

            showType = "fullBanner";
            promotion.libMercury.mercuryShowEx(social.uid, -11, mercury_showex_info);
        }
        else if("noticeOnly".equals(type))
        {
            completionHandlerList.Push(C2SModuleApi.PromotionShow, completion);
            Mercury.setUid(social.uid);

            showType = "noticeOnly";
            if(forced)
            {
                promotion.libMercury.mercuryShowEx(social.uid, -17, mercury_showex_info);
            }
            else
            {
                promotion.libMercury.mercuryShowEx(social.uid, -16, mercury_showex_info);
            }

        }
        else if("customWebview".equals(type))
        {
            // The caller's viewId goes straight to mercuryShowEx as the view code.
            int viewId = argument.getInteger("viewId");
            String queryData = "";
            try
            {
                queryData = argument.getString("queryData");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            completionHandlerList.Push(C2SModuleApi.PromotionShow, completion);
            Mercury.setUid(social.uid);

            showType = "customWebview";
            if(TextUtils.isEmpty(queryData))
            {
                promotion.libMercury.mercuryShowEx(social.uid, viewId, mercury_showex_info);

            }
            else
            {
                promotion.libMercury.mercuryShowEx(social.uid, viewId, mercury_showex_info);
            }
        }
        else if("review".equals(type))
        {
            // The ids are read before posting, so the popup uses the values current at the call
            // rather than when the runnable runs. No handler is pushed for this type.
            final String uid = social.uid;
            final String vid = social.vid;
            final String did = ActiveUser.getDID();

            showType = "review";

            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    promotion.libMercury.showReviewPopup(uid, vid, did);
                }
            });
        }
        else if ("reviewEx".equals(type))
        {
            String uid = social.uid;
            String vid = social.vid;
            String did = ActiveUser.getDID();

            showType = "reviewEx";

            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    promotion.libMercury.showNativeReviewPopup(uid, vid, did);
                }
            });
        }
        else if("moreGames".equals(type))
        {
            completionHandlerList.Push(C2SModuleApi.PromotionShow, completion);

            final String uid = social.uid;
            final String vid = social.vid;
            final String did = ActiveUser.getDID();

            showType = "moreGames";

            // The more-games popup is shown on the UI thread. Its handler was pushed first and is
            // popped by the MERCURY_MOREGAMES_CLOSED or termination state, with a finishApp value.
            HiveActivity.INSTANCE.getRecentActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    promotion.libMercury.showMoregamesPopup(uid, vid, did);
                }
            });
        }
        else if("offerwall".equals(type))
        {
            // The offerwall receives the cleaned additionalInfo; FnOfferwallCB pops this handler
            // on close or network disconnect.
            completionHandlerList.Push(C2SModuleApi.PromotionShow, completion);

            String queryData = "";
            try
            {
                queryData = argument.getString("queryData");
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            promotion.libOfferwall.showEx(mercury_showex_info);
        }
        else
        {
            // Resetting callType keeps FnMercuryCB from treating later states as part of a show.
            callType = null;
            return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
        }

        return new C2SModuleError();
    }

    /**
     * Parses like Info and forwards with no completion, so invitation data goes to the delegate
     * under PromotionAcquisition.
     */
    public static C2SModuleError Acquisition(String argumentJSONString)
    {
        C2SModuleArgument argument = null;
        if(argumentJSONString != null && !argumentJSONString.isEmpty())
        {
            try
            {
                argument = gson.fromJson(argumentJSONString, C2SModuleArgument.class);
            }
            catch(Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Acquisition(argument, null);
    }

    public static C2SModuleError Acquisition(String argumentJSONString, C2SModuleCompletionHandler completion)
    {
        C2SModuleArgument argument = null;
        if(argumentJSONString != null && !argumentJSONString.isEmpty())
        {
            try
            {
                argument = gson.fromJson(argumentJSONString, C2SModuleArgument.class);
            }
            catch(Exception e)
            {
                return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
            }
        }

        return Acquisition(argument, completion);
    }

    public static C2SModuleError Acquisition(C2SModuleArgument argument)
    {
        return Acquisition(argument, null);
    }

    /**
     * Turns a hex string into bytes, two digits per byte. Null or empty input gives null, and an
     * odd length gets a leading "0" so the digits pair up. Example: "abc" becomes "0abc", giving
     * bytes 0x0a and 0xbc. The catch turns any failure during conversion into null.
     */
    static byte[] hexToByteArray(String hex) {
        if (hex == null || hex.length() == 0) {
            return null;
        }

        byte[] ba;

        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }

        try {
            ba = new byte[hex.length() / 2];
            for (int i = 0, j = 0; j < hex.length(); i++) {
                int a = Character.digit(hex.charAt(j++), 16);
                int b = Character.digit(hex.charAt(j++), 16);
                ba[i] = (byte) ((a << 4) + b);
            }
        } catch (Exception e) {
            return null;
        }
        return ba;
    }

    /**
     * Produces the hex text returned in Acquisition's "qrcode" field. Each byte is masked to
     * 0..255 and written as exactly two lowercase digits. Example: byte -1 gives "ff", and byte 5
     * gives "5", padded to "05". Null or empty input gives null.
     */
    static String byteArrayToHex(byte[] ba) {
        if (ba == null || ba.length == 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer(ba.length * 2);
        String hexNumber;
        for (int x = 0; x < ba.length; x++) {
            hexNumber = "0" + Integer.toHexString(0xff & ba[x]);
            sb.append(hexNumber.substring(hexNumber.length() - 2));
        }

        return sb.toString();
    }

    /**
     * Handles sharing and invitation data. "linkShare", "qrcodeShare" and "qrcodeSave" act at once
     * through Android intents or files, and never use the completion or the login check. Any other
     * type, including a missing one, asks PromotionImpl for app invitation data and answers later
     * through completionHandlerList under PromotionAcquisition.
     */
    public static C2SModuleError Acquisition(C2SModuleArgument argument, C2SModuleCompletionHandler completion)
    {
        if(argument == null)
            argument = new C2SModuleArgument();

        String type = argument.getString("type");
        if("linkShare".equals(type))
        {
            // "url" is required, and "message", when present, comes first on its own line.
            // Example: message "Join me" and url "u" give the text "Join me\nu". "title" becomes
            // the subject only when non-empty. The chooser lets the user pick the target app.
            String url = (String)argument.getObject("url");
            if(TextUtils.isEmpty(url))
                return new C2SModuleError("invite link url is missing", C2SModuleError.Code.InvalidArg);

            String subject = argument.getString("title");
            String text = argument.getString("message");

            StringBuffer buf = new StringBuffer();
            if(!TextUtils.isEmpty(text))
                buf.append(text).append("\n");
            buf.append(url);

            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            if(!TextUtils.isEmpty(subject))
                share.putExtra(Intent.EXTRA_SUBJECT, subject);
            share.putExtra(Intent.EXTRA_TEXT, buf.toString());
            share.setType("text/plain");
            HiveActivity.INSTANCE.getRecentActivity().startActivity(Intent.createChooser(share, "Share"));

            return new C2SModuleError();
        }
        else if("qrcodeShare".equals(type))
        {
            // The hex string in "data" is decoded to image bytes, the same form Acquisition
            // returns in "qrcode".
            String strQrCode = argument.getString("data");
            byte[] qrcode = null;
            qrcode = hexToByteArray(strQrCode);

            if(TextUtils.isEmpty(strQrCode))
                return new C2SModuleError("qrcode data is missing", C2SModuleError.Code.InvalidArg);

            // Storage permission is checked with checkSelfPermission from API 23 and with
            // checkCallingOrSelfPermission before that. A missing grant returns PermissionDenied
            // without writing anything.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if(HiveActivity.INSTANCE.getRecentActivity().getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    return new C2SModuleError("permission denied.", C2SModuleError.Code.PermissionDenied);
            }
            else if(HiveActivity.INSTANCE.getRecentActivity().getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                return new C2SModuleError("permission denied.", C2SModuleError.Code.PermissionDenied);

            // The decoded bitmap is written as PNG under a fixed name in the app's external
            // Pictures directory, replacing any earlier share image. A write or close failure
            // returns FailOperation.
            Bitmap qrcodeBmp = BitmapFactory.decodeByteArray(qrcode, 0, qrcode.length);

            File outputFile = new File(HiveActivity.INSTANCE.getRecentActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "hive_share_qrcode.png");
            FileOutputStream out = null;
            try
            {
                out = new FileOutputStream(outputFile);
                qrcodeBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return new C2SModuleError("qrcode share fail.", C2SModuleError.Code.FailOperation);
            }
            finally
            {
                if(out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        return new C2SModuleError("qrcode share fail.", C2SModuleError.Code.FailOperation);
                    }
                }
            }

            Uri qrcodeUri = null;
            // From API 24 the image is shared through FileProvider, with the app id plus
            // ".provider" as authority, because file URIs passed to other apps are refused there.
            // Older versions use a plain file URI.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                qrcodeUri = FileProvider.getUriForFile(HiveActivity.INSTANCE.getRecentActivity(), ConfigurationImpl.INSTANCE.getAppId() + ".provider", outputFile);
            else
                qrcodeUri = Uri.fromFile(outputFile);

            // The share uses an image MIME type and attaches the URI as EXTRA_STREAM; title and
            // message are added only when non-empty. This branch then reaches the final return of
            // the method.
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("image/*");

            String title = argument.getString("title");
            String message = argument.getString("message");
            if(!TextUtils.isEmpty(title))
                share.putExtra(Intent.EXTRA_SUBJECT, title);
            if(!TextUtils.isEmpty(message))
                share.putExtra(Intent.EXTRA_TEXT, message);
            share.putExtra(Intent.EXTRA_STREAM, qrcodeUri);

            HiveActivity.INSTANCE.getRecentActivity().startActivity(Intent.createChooser(share, "Share"));
        }
        else if("qrcodeSave".equals(type))
        {
            String strQrCode = argument.getString("data");
            byte[] qrcode = null;
            qrcode = hexToByteArray(strQrCode);

            if(TextUtils.isEmpty(strQrCode))
                return new C2SModuleError("qrcode data is missing", C2SModuleError.Code.InvalidArg);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if(HiveActivity.INSTANCE.getRecentActivity().getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    return new C2SModuleError("permission denied.", C2SModuleError.Code.PermissionDenied);
            }
            else if(HiveActivity.INSTANCE.getRecentActivity().getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                return new C2SModuleError("permission denied.", C2SModuleError.Code.PermissionDenied);

            Bitmap qrcodeBmp = BitmapFactory.decodeByteArray(qrcode, 0, qrcode.length);

            // qrcodeSave writes the same file name into the shared public Pictures directory, so
            // each save overwrites the previous one.
            File outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "hive_share_qrcode.png");
            FileOutputStream out = null;
            try
            {
                out = new FileOutputStream(outputFile);
                qrcodeBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return new C2SModuleError("qrcode save fail.", C2SModuleError.Code.FailOperation);
            }
            finally
            {
                if(out != null)
                {
                    try
                    {
                        // After the stream is flushed and closed, a media scanner broadcast asks
                        // the system to index the new file so it appears in galleries. An
                        // IOException here returns FailOperation.
                        out.flush();
                        out.close();
                        HiveActivity.INSTANCE.getRecentActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(outputFile)));
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        return new C2SModuleError("qrcode save fail.", C2SModuleError.Code.FailOperation);
                    }
                }
            }

            return new C2SModuleError();
        }
        else
        {
            // Invitation path: the default completion forwards to the delegate under
            // PromotionAcquisition. NeedLogin is returned before anything is pushed when
            // social.vid is null.
            if(completion == null)
            {
                completion = new C2SModuleCompletionHandler()
                {
                    @Override
                    public void onComplete(C2SModuleArgument argument, C2SModuleError error)
                    {
                        delegate.C2SModuleResult(C2SModuleApi.PromotionAcquisition, argument, error);
                    }
                };
            }

            if(social.vid == null)
            {
                return new C2SModuleError("virtual id is missing", C2SModuleError.Code.NeedLogin);
            }

            String vid = social.vid;
            String uid = social.uid;
            String did = ActiveUser.getDID();

            String additionalInfo = "";
            {
                // With social.useHivePromotion set, the stored additional info is read back.
                // Otherwise the argument's value, or "" when it is missing, is stored into
                // PromotionImpl.INSTANCE.
                if(social.useHivePromotion)
                {
                    additionalInfo = PromotionImpl.getAdditionalInfo();
                }
                else
                {
                    additionalInfo = argument.getString("additionalInfo");
                    if(TextUtils.isEmpty(additionalInfo))
                        additionalInfo = "";

                    PromotionImpl.INSTANCE.setAdditionalInfo(additionalInfo);
                }

                // The JSON round trip re-serializes valid JSON; text that does not parse,
                // including "", is kept unchanged.
                try
                {
                    JSONObject retObject = new JSONObject(additionalInfo);
                    additionalInfo = retObject.toString();
                }
                catch(JSONException e)
                {
                }
            }

            // Pushed before getAppInvitationData so the listener finds the handler even if it
            // answers at once.
            completionHandlerList.Push(C2SModuleApi.PromotionAcquisition, completion);

            PromotionImpl.INSTANCE.getAppInvitationData(new Promotion.AppInvitationDataListener()
            {
                @Override
                public void onAppInvitationData(@NotNull ResultAPI result, @Nullable Promotion.AppInvitationData data)
                {
                    // Success needs both a Success code and non-null data. Otherwise the handler
                    // pops a FailOperation error whose message is the error message followed by
                    // the code in parentheses, e.g. "timeout(5)".
                    if(result.getCode() == ResultAPI.Code.Success && data != null)
                    {
                        C2SModuleArgument argument = new C2SModuleArgument();

                        argument.put("inviteCommonLink", data.getInviteCommonLink());
                        argument.put("inviteHivemsgLink", data.getInviteHivemsgLink());

                        // The qrcode bytes are sent as hex, which hexToByteArray turns back when
                        // the caller passes them to "qrcodeShare" or "qrcodeSave".
                        argument.put("qrcode", byteArrayToHex(data.getQrcode()));

                        LinkedList<Object> list = new LinkedList<Object>();
                        // Each campaign becomes a map with title, desc, imgURL, item, count and
                        // limit. The reward item is copied key by key from its JSONObject. A
                        // JSONException stops the copy but keeps the keys already copied, and a
                        // null item is sent as "".
                        for(Promotion.AppInvitationCampaign each : data.getEachCampaignList())
                        {
                            C2SModuleArgument object = new C2SModuleArgument();
                            object.put("title", each.getTitle());
                            object.put("desc", each.getDescription());
                            object.put("imgURL", each.getImageUrl());
                            C2SModuleArgument item = new C2SModuleArgument();
                            JSONObject rewardItemObj = each.getItem();
   
                            if (rewardItemObj != null) {
                                Iterator<String> keys = rewardItemObj.keys();
                                try {
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        item.put(key, rewardItemObj.get(key));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                
                                object.put("item", item);
                            } else {
                                object.put("item", "");
                            }

                            object.put("count", each.getCount());
                            object.put("limit", each.getLimit());
                            list.add(object);
                        }
                        argument.put("eachCampaigns", list);

                        // Stage campaigns are converted with the same fields and item rules into a
                        // fresh list stored under "stageCampaigns".
                        list = new LinkedList<Object>();
                        for(Promotion.AppInvitationCampaignStage each : data.getStageCampaignList())
                        {
                            C2SModuleArgument object = new C2SModuleArgument();
                            object.put("title", each.getTitle());
                            object.put("desc", each.getDescription());
                            object.put("imgURL", each.getImageUrl());
                            C2SModuleArgument item = new C2SModuleArgument();
                            JSONObject rewardItemObj = each.getItem();

                            if (rewardItemObj != null) {
                                Iterator<String> keys = rewardItemObj.keys();
                                try {
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        item.put(key, rewardItemObj.get(key));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                object.put("item", item);
                            } else {
                                object.put("item", "");
                            }

                            object.put("count", each.getCount());
                            object.put("limit", each.getLimit());

                            list.add(object);
                        }
                        argument.put("stageCampaigns", list);

                        // Pops on whatever thread the listener runs on; no runOnUiThread is used
                        // here.
                        completionHandlerList.Pop(C2SModuleApi.PromotionAcquisition, argument, null);
                    }
                    else
                    {
                        completionHandlerList.Pop(C2SModuleApi.PromotionAcquisition, null, new C2SModuleError(result.getErrorMessage() + "(" + result.getErrorCode() + ")", C2SModuleError.Code.FailOperation));
                    }
                }
            });

            return new C2SModuleError();
        }

        // Only the "qrcodeShare" branch reaches this return, after starting its chooser.
        return new C2SModuleError();
    }

    /**
     * This module has no lifecycle work: these hooks are empty, and the libraries are driven only
     * by the requests and callbacks above.
     */
    @Override
    public void onStartInternal()
    {

    }

    @Override
    public void onRestartInternal()
    {

    }

    @Override
    public void onResumeInternal()
    {

    }

    @Override
    public void onPauseInternal()
    {

    }

    @Override
    public void onStopInternal()
    {

    }

    @Override
    public void onDestroyInternal()
    {

    }

    @Override
    public void onWindowFocusChangedInternal(boolean hasFocus)
    {

    }

    @Override
    public void onActivityResultInternal(int requestCode, int resultCode, Intent data)
    {

    }

    @Override
    public void onNewIntentInternal(Intent data)
    {

    }

    /**
     * Configures both libraries from "useStaging" and "showLog", and registers FnMercuryCB and
     * FnOfferwallCB. The show, badge and offerwall results handled above arrive through the
     * callbacks set here. The offerwall is initialized with social.uid as it is at this moment.
     */
    public C2SModuleError initialize(C2SModuleArgument argument)
    {
        boolean isUsingStaging = argument.getBoolean("useStaging");
        boolean showLog = argument.getBoolean("showLog");
        this.libMercury.setIsUsingStaging(isUsingStaging);
        this.libMercury.setLogged(showLog);
        this.libMercury.setCallBack(new FnMercuryCB());

        this.libOfferwall.setLogged(showLog);
        this.libOfferwall.initialize(social.uid, isUsingStaging, new FnOfferwallCB());

        return new C2SModuleError();
    }

    /**
     * Permission results are not handled here; Acquisition checks storage permission itself and
     * returns PermissionDenied instead of requesting it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {

    }

    /**
     * Maps Mercury open, close and disconnect states to their constant names. Any other state,
     * including the go-back, video and more-games states, gives "".
     */
    private String getStringMercuryResult(int state)
    {
        String temp = "";
        switch(state)
        {
            case Mercury.MERCURY_FULL_BANNER_OPENED :     temp = "MERCURY_FULL_BANNER_OPENED";            break;
            case Mercury.MERCURY_FULL_BANNER_CLOSED :     temp = "MERCURY_FULL_BANNER_CLOSED";            break;
            case Mercury.MERCURY_MAIN_PAGE_OPENED :     temp = "MERCURY_MAIN_PAGE_OPENED";              break;
            case Mercury.MERCURY_MAIN_PAGE_CLOSED :     temp = "MERCURY_MAIN_PAGE_CLOSED";              break;
            case Mercury.MERCURY_NOTICE_ONLY_OPENED :     temp = "MERCURY_NOTICE_ONLY_OPENED";            break;
            case Mercury.MERCURY_NOTICE_ONLY_CLOSED :     temp = "MERCURY_NOTICE_ONLY_CLOSED";            break;
            case Mercury.MERCURY_CUSTOM_OPENED :     temp = "MERCURY_CUSTOM_OPENED";                 break;
            case Mercury.MERCURY_CUSTOM_CLOSED :     temp = "MERCURY_CUSTOM_CLOSED";                 break;
            case Mercury.MERCURY_NETWORK_DISCONNECTED :    temp = "MERCURY_NETWORK_DISCONNECTED";          break;
            default :    temp = "";                                      break;
        }

        return temp;
    }

    /**
     * Maps each of the five listed Offerwall states to its constant name; any other code gives "".
     */
    private String getStringOfferwallResult(int state)
    {
        String temp = "";
        switch(state)
        {
            case Offerwall.OFFERWALL_OPEN :   temp = "OFFERWALL_OPEN";                break;
            case Offerwall.OFFERWALL_CLOSE :   temp = "OFFERWALL_CLOSE";               break;
            case Offerwall.OFFERWALL_NETWORK_DISCONNECT :   temp = "OFFERWALL_NETWORK_DISCONNECT";  break;
            case Offerwall.OFFERWALL_ACTIVATION :   temp = "OFFERWALL_ACTIVATION";          break;
            case Offerwall.OFFERWALL_DEACTIVATION :   temp = "OFFERWALL_DEACTIVATION";        break;

            default :    temp = "";                              break;
        }

        return temp;
    }

}

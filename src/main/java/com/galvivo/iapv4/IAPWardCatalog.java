/*
 * Builds, as one string, a full HTML page that asks the user to pick between two payment markets.
 * getShowPaymentLocalHTMLSource fetches seven localized strings from Resource.INSTANCE by key and
 * passes them, in order, to createHTMLSource. createHTMLSource splices them into a fixed template
 * of inline CSS and markup. The two market buttons are links with the c2s scheme and a result
 * query value of lebi or google, so whatever displays the page has to catch those URLs to learn
 * the choice. Both methods are static and hold no state, so they can be called in any order and
 * any number of times.
 */
package com.galvivo.iapv4;

import android.content.Context;

import com.galvivo.base.Resource;

/**
 * This class creates the market selection web page.
 */
class IAPWardCatalog {

    /**
     * Get the market selection HTML source.
     *
     * @return Returns the market selection HTML source.
     */
    protected static String getShowPaymentLocalHTMLSource(Context context) {
        // All seven arguments are Strings passed by position, so the keys must stay in the order
        // of createHTMLSource's parameters: title, three body lines, the lebi label, the other
        // store's label, then the warning. Swapping two of them still compiles but puts text in
        // the wrong place on the page. If a lookup ever yields null, Java string concatenation in
        // the template would print the word null where that text belongs.
        return createHTMLSource(
                Resource.INSTANCE.getString("hive_iap_market_selection_title"),
                Resource.INSTANCE.getString("hive_iap_market_selection_body_line1"),
                Resource.INSTANCE.getString("hive_iap_market_selection_body_line2"),
                Resource.INSTANCE.getString("hive_iap_market_selection_body_line3"),
                Resource.INSTANCE.getString("hive_iap_market_selection_lebi"),
                Resource.INSTANCE.getString("hive_iap_market_selection_googleplay"),
                Resource.INSTANCE.getString("hive_iap_market_selection_warning_msg"));
    }

    /**
     * The title is not placed on the page; the heading shows the first body line
     * and the paragraph below it shows the second and third body lines.
     *
     * @return Returns the HTML source string.
     */
    private static String createHTMLSource(String title, String bodyLine1, String bodyLine2, String bodyLine3, String lebiStoreName, String googlePlayStoreName, String warningMsg) {
        // Two style blocks split the layout. The first applies in landscape or at aspect ratio
        // 13/9 and wider, and the second applies in portrait or at 13/9 and narrower. At exactly
        // 13/9 both match, and the later portrait rules win where selectors tie. Inside each
        // block, media queries step the root font-size by viewport height in landscape or by width
        // in portrait, and every rem size scales with it. For example, at the base 62.5% of a 16px
        // default the root is 10px, so the h2 at 3.4rem is 34px; below 320px height the root drops
        // to 29.29%, making the h2 about 15.9px.
        String htmlStr = "<html lang=\"en\">\r\n" +
                "<head>\r\n" +
                "<meta charset=\"utf-8\" />\r\n" +
                "<meta name=\"viewport\" content=\"width=device-width; initial-scale=1.0; maximum-scale=1.0; minimum-scale=1.0; user-scalable=no;\" />\r\n" +
                "<meta name=\"format-detection\" content=\"telephone=no\" />\r\n" +
                "<style media=\"only screen and (orientation : landscape),(min-aspect-ratio: 13/9)\" >\r\n" +
                "@charset \"utf-8\";\r\n" +
                "\r\n" +
                "/* Sample HIVE Team. Author : Jane Doe 2015-06-12. Edit : Jane Doe 2015-06-12 */\r\n" +
                "html\t{height:100%;-webkit-text-size-adjust:none;font-size:62.5%;}\r\n" +
                "body\t\t{height:100%;margin:0;padding:0;font-family:HelveticaNeue, sans-serif;background:#bd1e00 url('http://image-cdn.example/markup/img/2015/iap/l_bg_body.png') no-repeat 0 0;background-size:100% auto;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{width:100%;height:100%;position:relative;margin:0;padding:228px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 60px 40px;background-size:140px 159px;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n" +
                "#HIVEselectshop h1\t{width:126px;height:22px;position:absolute;top:30px;right:30px;margin:0;padding:0;color:rgba(0,0,0,0);background:url('http://image-cdn.example/markup/img/2015/iap/logo_hive.png') no-repeat right top;background-size:100% auto;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 14px;padding:0 60px;font-size:3.4rem;font-weight:bold;line-height:130%;color:#fff;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 38px;padding:0 60px;font-size:2.6rem;line-height:138%;color:#ffa08e;}\r\n" +
                "#HIVEselectshop .notice\t{width:100%;min-height:60px;position:absolute;bottom:0;left:0;margin:0;padding:16px 60px;font-size:2.0rem;line-height:140%;color:#fe8169;background-color:#892310;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 66px;}\r\n" +
                "#HIVEselectshop .select_shop:after\t{content:'';display:block;overflow:hidden;clear:both;}\r\n" +
                "#HIVEselectshop .select_shop a\t{width:25%;height:76px;display:block;float:left;margin-right:20px;text-align:center;text-decoration:none;font-weight:bold;font-size:3.2rem;line-height:76px;color:#bd1e00;-webkit-border-radius:20px;border-radius:20px;background-color:#fff;}\r\n" +
                "\r\n" +
                "@media (max-height:319px)\t{\r\n" +
                "html\t{font-size:29.29%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:106px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 28px 18px;background-size:65px 74px;}\r\n" +
                "#HIVEselectshop h1\t{width:59px;height:10px;top:14px;right:14px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 6px;padding:0 28px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 17px;padding:0 28px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:28px;padding:7px 28px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 30px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:35px;margin-right:9px;line-height:35px;-webkit-border-radius:9px;border-radius:9px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-height:320px) and (max-height:345px)\t{\r\n" +
                "html\t{font-size:31.25%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:114px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 30px 20px;background-size:70px 79px;}\r\n" +
                "#HIVEselectshop h1\t{width:63px;height:11px;top:15px;right:15px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 7px;padding:0 30px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 19px;padding:0 30px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:30px;padding:8px 30px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 33px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:38px;margin-right:10px;line-height:38px;-webkit-border-radius:10px;border-radius:10px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-height:346px) and (max-height:359px)\t{\r\n" +
                "html\t{font-size:33.78%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:123px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 32px 21px;background-size:75px 85px;}\r\n" +
                "#HIVEselectshop h1\t{width:68px;height:11px;top:16px;right:16px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 7px;padding:0 32px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 20px;padding:0 32px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:32px;padding:8px 32px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 35px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:41px;margin-right:10px;line-height:41px;-webkit-border-radius:10px;border-radius:10px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-height:360px) and (max-height:374px)\t{\r\n" +
                "html\t{font-size:35.15%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:128px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 33px 22px;background-size:78px 89px;}\r\n" +
                "#HIVEselectshop h1\t{width:70px;height:12px;top:16px;right:16px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 7px;padding:0 33px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 21px;padding:0 33px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:33px;padding:9px 33px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 37px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:42px;margin-right:11px;line-height:42px;-webkit-border-radius:11px;border-radius:11px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-height:375px) and (max-height:383px)\t{\r\n" +
                "html\t{font-size:36.62%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:133px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 35px 23px;background-size:82px 93px;}\r\n" +
                "#HIVEselectshop h1\t{width:73px;height:12px;top:17px;right:17px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 8px;padding:0 35px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 22px;padding:0 35px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:35px;padding:9px 35px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 38px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:44px;margin-right:11px;line-height:44px;-webkit-border-radius:11px;border-radius:11px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-height:384px) and (max-height:399px)\t{\r\n" +
                "html\t{font-size:37.5%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:136px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 36px 24px;background-size:84px 95px;}\r\n" +
                "#HIVEselectshop h1\t{width:75px;height:13px;top:18px;right:18px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 8px;padding:0 36px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 22px;padding:0 36px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:36px;padding:9px 36px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 39px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:45px;margin-right:12px;line-height:45px;-webkit-border-radius:12px;border-radius:12px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-height:400px) and (max-height:479px)\t{\r\n" +
                "html\t{font-size:39.06%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:142px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 37px 25px;background-size:87px 99px;}\r\n" +
                "#HIVEselectshop h1\t{width:78px;height:13px;top:18px;right:18px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 8px;padding:0 37px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 23px;padding:0 37px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:37px;padding:10px 37px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 41px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:47px;margin-right:12px;line-height:47px;-webkit-border-radius:12px;border-radius:12px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-height:480px) and (max-height:599px)\t{\r\n" +
                "html\t{font-size:46.87%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:171px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 45px 30px;background-size:105px 119px;}\r\n" +
                "#HIVEselectshop h1\t{width:94px;height:16px;top:22px;right:22px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 10px;padding:0 45px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 28px;padding:0 45px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:45px;padding:12px 45px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 49px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:57px;margin-right:15px;line-height:57px;-webkit-border-radius:15px;border-radius:15px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-height:600px) and (max-height:719px)\t{\r\n" +
                "html\t{font-size:58.59%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:213px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/l_bg_check.png') no-repeat 56px 37px;background-size:131px 149px;}\r\n" +
                "#HIVEselectshop h1\t{width:118px;height:20px;top:28px;right:28px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 13px;padding:0 56px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 35px;padding:0 56px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:56px;padding:15px 56px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 0 0 61px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:71px;margin-right:18px;line-height:71px;-webkit-border-radius:18px;border-radius:18px;}\r\n" +
                "}\r\n" +
                "</style>\r\n" +
                "<style media=\"only screen and (orientation : portrait),(max-aspect-ratio: 13/9)\" >\r\n" +
                "@charset \"utf-8\";\r\n" +
                "\r\n" +
                "/* Sample HIVE Team. Author : Jane Doe 2015-06-12. Edit : Jane Doe 2015-06-12 */\r\n" +
                "html\t{height:100%;-webkit-text-size-adjust:none;font-size:62.5%;}\r\n" +
                "body\t\t{height:100%;margin:0;padding:0;font-family:HelveticaNeue, sans-serif;background:#bd1e00 url('http://image-cdn.example/markup/img/2015/iap/p_bg_body.png') no-repeat 0 0;background-size:100% auto;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{width:100%;height:100%;position:relative;margin:0;padding:344px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 70px 66px;background-size:194px 219px;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n" +
                "#HIVEselectshop h1\t{width:126px;height:22px;position:absolute;top:30px;right:30px;margin:0;padding:0;color:rgba(0,0,0,0);background:url('http://image-cdn.example/markup/img/2015/iap/logo_hive.png') no-repeat right top;background-size:100% auto;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 16px;padding:0 58px;font-size:3.4rem;font-weight:bold;line-height:130%;color:#fff;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 78px;padding:0 58px;font-size:2.6rem;line-height:138%;color:#ffa08e;}\r\n" +
                "#HIVEselectshop .notice\t{width:100%;min-height:60px;position:absolute;bottom:0;left:0;margin:0;padding:16px 40px;font-size:2.0rem;line-height:140%;color:#fe8169;background-color:#892310;-webkit-box-sizing:border-box;box-sizing:border-box;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 70px;}\r\n" +
                "#HIVEselectshop .select_shop:after\t{content:'';display:block;overflow:hidden;clear:both;}\r\n" +
                "#HIVEselectshop .select_shop a\t{width:48%;height:76px;display:block;text-align:center;text-decoration:none;font-weight:bold;font-size:3.2rem;line-height:76px;color:#bd1e00;-webkit-border-radius:20px;border-radius:20px;background-color:#fff;}\r\n" +
                "#HIVEselectshop .select_shop a:nth-child(1)\t{float:left;}\r\n" +
                "#HIVEselectshop .select_shop a:nth-child(2)\t{float:right;}\r\n" +
                "\r\n" +
                "@media (max-width:359px) {\r\n" +
                "html\t{font-size:31.25%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:172px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 35px 33px;background-size:97px 109px;}\r\n" +
                "#HIVEselectshop h1\t{width:63px;height:11px;top:15px;right:15px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 8px;padding:0 29px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 39px;padding:0 29px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:30px;padding:8px 20px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 35px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:38px;line-height:38px;-webkit-border-radius:10px;border-radius:10px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-width:360px) and (max-width:413px)    {\r\n" +
                "html\t{font-size:35.16%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:193px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 39px 37px;background-size:109px 123px;}\r\n" +
                "#HIVEselectshop h1\t{width:70px;height:12px;top:16px;right:16px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 9px;padding:0 32px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 43px;padding:0 32px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:33px;padding:9px 22px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 39px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:42px;line-height:42px;-webkit-border-radius:11px;border-radius:11px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-width:414px) and (max-width:479px)    {\r\n" +
                "html\t{font-size:40.43%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:222px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 45px 42px;background-size:125px 141px;}\r\n" +
                "#HIVEselectshop h1\t{width:81px;height:14px;top:19px;right:19px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 10px;padding:0 37px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 50px;padding:0 37px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:38px;padding:10px 25px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 45px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:49px;line-height:49px;-webkit-border-radius:12px;border-radius:12px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-width:480px) and (max-width:599px)    {\r\n" +
                "html\t{font-size:46.88%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:258px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 52px 49px;background-size:145px 164px;}\r\n" +
                "#HIVEselectshop h1\t{width:94px;height:16px;top:22px;right:22px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 12px;padding:0 43px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 58px;padding:0 43px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:45px;padding:12px 30px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 52px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:57px;line-height:57px;-webkit-border-radius:15px;border-radius:15px;}\r\n" +
                "}\r\n" +
                "\r\n" +
                "@media (min-width:600px) and (max-width:639px)    {\r\n" +
                "html\t{font-size:58.59%;}\r\n" +
                "\r\n" +
                "#HIVEselectshop\t{padding:322px 0 0;background:url('http://image-cdn.example/markup/img/2015/iap/p_bg_check.png') no-repeat 65px 61px;background-size:181px 205px;}\r\n" +
                "#HIVEselectshop h1\t{width:118px;height:20px;top:28px;right:28px;}\r\n" +
                "#HIVEselectshop h2\t{margin:0 0 15px;padding:0 54px;}\r\n" +
                "#HIVEselectshop .inform\t{margin:0 0 73px;padding:0 54px;}\r\n" +
                "#HIVEselectshop .notice\t{min-height:56px;padding:15px 37px;}\r\n" +
                "#HIVEselectshop .select_shop\t{padding:0 65px;}\r\n" +
                "#HIVEselectshop .select_shop a\t{height:71px;line-height:71px;-webkit-border-radius:18px;border-radius:18px;}\r\n" +
                "}\r\n" +
                "</style>\r\n" +
                "<title> HIVE </title>\r\n" +
                "</head>\r\n" +
                "\r\n" +
                "<body>\r\n" +
                "<div id=\"HIVEselectshop\">\r\n" +
                "\t<h1>HIVE</h1>\r\n" +
                "\t<h2>" + bodyLine1 + "</h2>\r\n" +
                "\t<p class=\"inform\">" + bodyLine2 + " " + bodyLine3 + "</p>\r\n" +
                "\t<div class=\"select_shop\">\r\n" +
                "\t\t<a href=\"c2s://marketSelectResult?result=lebi\">" + lebiStoreName + "</a>\r\n" +
                "\t\t<a href=\"c2s://marketSelectResult?result=google\">" + googlePlayStoreName + "</a>\r\n" +
                "\t</div>\r\n" +
                "\t<p class=\"notice\">" + warningMsg + "</p>\r\n" +
                "</div>\r\n" +
                "</body>\r\n" +
                "</html>";

        // A new string is assembled on every call and nothing is cached. In that page the portrait
        // rules float the two market links left and right through nth-child(1) and nth-child(2),
        // so the links must stay the first two children of the select_shop div. The lebi and
        // google result values in their hrefs are the only thing that tells the two links apart in
        // the URL. Landscape heights of 720px or more and portrait widths of 640px or more match
        // no stepped query and keep the base sizes.
        return htmlStr;
    }

}

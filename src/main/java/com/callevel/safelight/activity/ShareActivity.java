/*
 * Shows an activity summary for one person and lets the user share it to WeChat as an image.
 * onCreate picks the person id and display name, then sends one request to URLCONN.Share with that
 * id as custId. onSuccess fills in the count, percentage, title, description and a remotely loaded
 * picture. A tap on either share button snapshots the layout ll into a bitmap and sends it through
 * the WeChat open SDK to a chat or to the timeline.
 */
package com.callevel.safelight.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.callevel.safelight.R;
import com.callevel.safelight.base.NetActivity;
import com.callevel.safelight.utils.Constant;
import com.callevel.safelight.utils.URLCONN;
import com.callevel.safelight.view.CountView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class ShareActivity extends NetActivity implements View.OnClickListener {
    private CountView countView;
    private TextView tvTit, tvDesc, tvBfb, tvCount, tvName;
    /**
     * Filled from the response to request 100, except peopleid and name, which come from
     * preferences or the intent.
     */
    private String peopleid, activityNum, cust_name, activityRatio, org_name, org_desc, name;
    private ImageView tvMa;
    private TextView tvWx, tvPyq;
    private LinearLayout ll;
    private String org_share_img;
    /**
     * Created and registered once in onCreate and used by every share tap.
     */
    private IWXAPI mWxApi;

    @Override
    protected void onSuccess(JSONObject data, int requestCode, boolean success) {
        // The response can arrive after the screen is closed; returning here keeps it from
        // touching views. It is checked again just before the image load.
        if (isDestroyed()) {
            return;
        }
        if (URLCONN.fail(data, this)) {
            return;
        }
        switch (requestCode) {
            case 100:
                if (data.has("data")) {
                    JSONObject object = data.optJSONObject("data");
                    if (object != null) {
                        activityNum = object.optString("activityNum");
                        cust_name = object.optString("cust_name");
                        activityRatio = object.optString("activityRatio");
                        org_name = object.optString("org_name");
                        org_desc = object.optString("org_desc");
                        org_share_img = object.optString("org_share_img");
                        if (isDestroyed()) {
                            return;
                        }
                        // The relative path from the response is appended to Constant.url; the
                        // same image shows while loading and when the load fails.
                        Glide.with(mContext)
                                .load(Constant.url + org_share_img)
                                .apply(new RequestOptions()
                                        .fitCenter()
                                        .placeholder(R.mipmap.deault_code)
                                        .error(R.mipmap.deault_code))
                                .into(tvMa);
                        // optString gives an empty string for a missing key, so these fallbacks
                        // apply: a ratio of 42 is shown as 42%, an empty one as 0%.
                        tvCount.setText(TextUtils.isEmpty(activityNum) ? "0" : activityNum);
                        tvBfb.setText(TextUtils.isEmpty(activityRatio) ? "0%" : activityRatio + "%");
                        tvTit.setText(TextUtils.isEmpty(org_name) ? "" : org_name);
                        tvDesc.setText(TextUtils.isEmpty(org_desc) ? "" : org_desc);


                    }
                }
                break;

        }
    }

    @Override
    public void onFailure(String error, int requestCode) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        setTitleAndBack("微信分享");
        ll = findViewById(R.id.ll);
        // The same app id string is passed to createWXAPI and to registerApp.
        mWxApi = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", true);
        mWxApi.registerApp("WX_APP_ID_PLACEHOLDER");
        // The id used as custId is stored under "name" and the display name under "name1".
        // TjbbActivity reads the same keys. TzjcActivity hands on the person it shows.
        peopleid = getSharedPreferences("safelight", Context.MODE_PRIVATE).getString("name", "");
        name = getSharedPreferences("safelight", Context.MODE_PRIVATE).getString("name1", "");
        // Intent extras override the stored person; if peopleid is present but name is not, name
        // becomes null.
        if (getIntent().hasExtra("peopleid")) {
            peopleid = getIntent().getStringExtra("peopleid");
            name = getIntent().getStringExtra("name");
        }
        countView = findViewById(R.id.cv);

        // These are fixed values; countView is not updated anywhere else in this class.
        countView.setPer(13, 87, 0, 0);
        tvCount = findViewById(R.id.tvCount);
        tvName = findViewById(R.id.tvOldName);
        tvName.setText(name + "老人，您的活力指数战胜了");
        tvBfb = findViewById(R.id.tvBfb);
        tvTit = findViewById(R.id.tvTit);
        tvDesc = findViewById(R.id.tvDesc);
        tvWx = findViewById(R.id.tvWx);
        tvPyq = findViewById(R.id.tvPyq);
        tvMa = findViewById(R.id.ivMa);


        sendPost(URLCONN.Share, new String[]{"custId"}, new String[]{peopleid}, 100);

        tvWx.setOnClickListener(this);
        tvPyq.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Checked before building the bitmap, so nothing is rendered when WeChat is missing.
        if (!mWxApi.isWXAppInstalled()) {
            Toast.makeText(mContext, "您还没有安装微信", Toast.LENGTH_SHORT).show();
            return;
        }

        // Captures ll as it is drawn right now, so a tap before the response arrives shares
        // whatever is on screen, such as the placeholder picture.
        Bitmap bmp = convertViewToBitmap(ll);
        WXImageObject imgObj = new WXImageObject(bmp);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        //设置缩略图
        Bitmap thumbBmp = null;
        msg.setThumbImage(thumbBmp);
        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "IMG";
        req.message = msg;

        switch (v.getId()) {
            case R.id.tvWx:
                // WXSceneSession targets a chat and WXSceneTimeline the timeline; the two buttons
                // build the same request apart from scene.
                req.scene = SendMessageToWX.Req.WXSceneSession;
                mWxApi.sendReq(req);
                break;
            case R.id.tvPyq:
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                mWxApi.sendReq(req);
                break;
        }
    }

    /**
     * Returns the view's own drawing cache rather than a copy and leaves caching enabled
     * afterwards; the result can be null if the view has no size yet.
     */
    public Bitmap convertViewToBitmap(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        return bitmap;
    }
}

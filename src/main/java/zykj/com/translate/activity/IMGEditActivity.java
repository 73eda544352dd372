/*
 * Photo translation in three stages. loadPicture decodes the picture, downsampling it and
 * optionally rotating it, and CropView shows it under a draggable frame. The translate button
 * crops to the frame, and recognize posts the JPEG to the OCR endpoint with the appid kept in SP,
 * then joins the recognized lines. translate signs that text and posts it to Baidu translate. Both
 * requests go through call, which parses replies on the main thread. Missing or rejected keys are
 * refreshed through GetKeyUtils, and keyCallback re-enters the same stage once with retried set.
 */
package zykj.com.translate.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.hawk.Hawk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import zykj.com.translate.Config;
import zykj.com.translate.R;
import zykj.com.translate.utils.ConfigLgUtils;
import zykj.com.translate.utils.GetKeyUtils;
import zykj.com.translate.utils.IsInternet;
import zykj.com.translate.utils.MD5Code;
import zykj.com.translate.utils.SPUtils;
import zykj.com.translate.utils.imgcut.core.elastic.IMGRectFEvaluator;
import zykj.com.translate.utils.imgcut.core.homing.IMGHoming;
import zykj.com.translate.utils.imgcut.core.homing.IMGHomingEvaluator;

/**
 * 拍照翻译的图片页：显示PhotographAcitivty传来的图片（"pic"路径，"rotate"为true时顺时针转90度），
 * 拖动边框选出要翻译的部分，识别其中的文字，再按PhotographAcitivty存在Hawk里的语言对用百度翻译。
 */
public class IMGEditActivity extends AppCompatActivity {
    private static final String OCR_URL = "http://aip.baidubce.com/rest/2.0/ocr/v1/general_basic";
    private static final String BAIDU_URL = "https://api.fanyi.baidu.com/api/trans/vip/translate";
    private TextView tv_tip;
    private TextView tv_original;
    private TextView tv_result;
    private TextView tv_translate;
    private CropView cropView;
    /**
     * One client serves both endpoints; its replies arrive on OkHttp threads and are handed to
     * handler.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Main-looper handler that call uses to touch views from network callbacks.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_edit);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        tv_tip = findViewById(R.id.tv_tip);
        tv_original = findViewById(R.id.tv_original);
        tv_result = findViewById(R.id.tv_result);
        tv_translate = findViewById(R.id.tv_translate);
        findViewById(R.id.ll_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Added at index 0, so the other children of fl_picture draw above the image.
        cropView = new CropView(this);
        ((FrameLayout) findViewById(R.id.fl_picture)).addView(cropView, 0);
        // 相册里选的图片可能没有路径，拍的照片也可能是空文件：这时只提示，不能识别
        Bitmap picture = loadPicture(getIntent().getStringExtra("pic"), getIntent().getBooleanExtra("rotate", false));
        // Without a picture the button stays disabled, so crop never runs on a null bitmap.
        if (picture == null) {
            tv_tip.setVisibility(View.VISIBLE);
            tv_translate.setEnabled(false);
        } else {
            cropView.setBitmap(picture);
        }
        tv_translate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!IsInternet.isNetworkAvalible(IMGEditActivity.this)) {
                    IsInternet.checkNetwork(IMGEditActivity.this);
                    return;
                }
                // The button stays disabled until fail or a finished translation re-enables it, so
                // only one request chain runs at a time.
                tv_translate.setEnabled(false);
                tv_original.setText("正在识别。。。。");
                tv_result.setText("");
                // crop both returns the selected pixels and replaces the shown image with them, so
                // a second tap crops from the already cropped picture.
                recognize(cropView.crop(), false);
            }
        });
    }

    /**
     * 读出图片，太大时按2的倍数缩小；读不出时返回null
     */
    static Bitmap loadPicture(String path, boolean rotate) {
        // Also returns null for a missing path or a directory.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size; a file that does not decode as an image gives
        // non-positive dimensions and returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits in 2048 pixels: 4000 by 3000 stops at
        // 2 (2000), and 5000 wide needs 4 (1250).
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null || !rotate) {
            return bitmap;
        }
        // 照片是传感器方向的，顺时针转90度：原来的(x, y)到(h - 1 - y, x)
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] src = new int[w * h];
        int[] dst = new int[w * h];
        bitmap.getPixels(src, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The rotated image is h wide and w tall. With w 4 and h 3, the top-left pixel
                // (0,0) lands at index 0*3+2, the top-right corner of the new image.
                dst[x * h + (h - 1 - y)] = src[y * w + x];
            }
        }
        // The result is always ARGB_8888, whatever config the decode produced.
        return Bitmap.createBitmap(dst, h, w, Bitmap.Config.ARGB_8888);
    }

    /**
     * 用SP里的OCRAppId识别文字。没有appid时先取一个；appid不能用时换一个再试一次
     */
    private void recognize(final Bitmap bitmap, final boolean retried) {
        // An empty "OCRAppId" means no appid has been fetched yet, so one is requested and
        // keyCallback runs recognize again with retried set to true.
        final String appId = SPUtils.getString(this, "OCRAppId", "");
        if (appId.equals("")) {
            GetKeyUtils.getOCRAppId(this, "", keyCallback(bitmap, null));
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The image is sent as a quality-90 JPEG, Base64-encoded without line breaks, in the image
        // form field.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        FormBody body = new FormBody.Builder()
                .add("appid", appId)
                .add("image", Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP))
                .build();
        call(OCR_URL, body, new Answer() {
            @Override
            public void onAnswer(JSONObject json) throws JSONException {
                if (!json.isNull("error_code")) {
                    int code = json.getInt("error_code");
                    // On a first try, error codes 110 and 111 ask GetKeyUtils for another appid
                    // and pass it the rejected one; any other code, or any code after a retry,
                    // ends in fail.
                    if ((code == 110 || code == 111) && !retried) {
                        GetKeyUtils.getOCRAppId(IMGEditActivity.this, appId, keyCallback(bitmap, null));
                    } else {
                        fail("识别失败：" + json.optString("error_msg"));
                    }
                    return;
                }
                // The lines of words_result are joined with newlines; no lines gives an empty text
                // and the "没有识别到文字" message.
                JSONArray words = json.getJSONArray("words_result");
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < words.length(); i++) {
                    if (i > 0) {
                        text.append("\n");
                    }
                    text.append(words.getJSONObject(i).getString("words"));
                }
                if (text.length() == 0) {
                    fail("没有识别到文字");
                    return;
                }
                tv_original.setText(text);
                // The recognized text stays shown in tv_original while translation runs.
                translate(text.toString(), false);
            }
        });
    }

    /**
     * 取到key后重新识别（text为null）或重新翻译，取不到时提示
     */
    private GetKeyUtils.MCallBck keyCallback(final Bitmap bitmap, final String text) {
        return new GetKeyUtils.MCallBck() {
            @Override
            public void back() {
                // A null text marks the OCR stage; the closure keeps the cropped bitmap, so a
                // retry sends the same pixels.
                if (text == null) {
                    recognize(bitmap, true);
                } else {
                    translate(text, true);
                }
            }

            @Override
            public void error() {
                // Shared failure path for both stages, which also re-enables the button.
                fail("获取key失败，请稍后重试");
            }
        };
    }

    /**
     * 按Hawk里保存的语言对翻译。和翻译页一样先累计已用字数：没有key或字数用完时先换key，
     * 翻译出错时换key再试一次
     */
    private void translate(final String text, final boolean retried) {
        // The pair comes from the Hawk keys from_key and to_key, falling back to the Config
        // display names, and configLuanguage is called with it before Config.FROM and Config.TO
        // are read below.
        String from = Hawk.get("from_key", Config.ocrFrom);
        String to = Hawk.get("to_key", Config.ocrTo);
        ConfigLgUtils.getInstance().configLuanguage(from, to);
        // Usage is counted before the request and saved even if the request later fails: with 100
        // stored and a 20-character text, the stored count becomes 120.
        int count = Integer.parseInt(SPUtils.getString(this, "baidufanyiCount", "0")) + text.length();
        SPUtils.putString(this, "baidufanyiCount", "" + count);
        final String appId = SPUtils.getString(this, "baiduAppId", "");
        final int limit = Integer.parseInt(SPUtils.getString(this, "baidufanyiLimit", "0"));
        // Only the first attempt checks the keys; after a refresh the request goes straight out. A
        // key of length 0 or 1 counts as missing.
        if (!retried && (appId.equals("") || Config.BAIDU_APP_ID.length() <= 1 || Config.BAIDU_APP_SECRET.length() <= 1)) {
            GetKeyUtils.haveNoKey(this, keyCallback(null, text));
            return;
        }
        // limit defaults to 0, so with no stored limit any count reaches it and the key is
        // refreshed; with limit 100 and count 120 the same happens.
        if (!retried && limit <= count) {
            GetKeyUtils.keyRestLengthLess(this, appId, count, limit, keyCallback(null, text));
            return;
        }
        // Held in a final for the error branch, which reports the usage along with the key it
        // gives up.
        final int used = count;
        // A random salt is used per request; the sign is the MD5 of appid, query, salt and secret,
        // concatenated in that order.
        String salt = String.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE));
        FormBody body = new FormBody.Builder()
                .add("q", text)
                .add("from", Config.FROM)
                .add("to", Config.TO)
                .add("appid", Config.BAIDU_APP_ID)
                .add("salt", salt)
                .add("sign", MD5Code.MD5(Config.BAIDU_APP_ID + text + salt + Config.BAIDU_APP_SECRET))
                .build();
        tv_result.setText("正在翻译。。。。");
        call(BAIDU_URL, body, new Answer() {
            @Override
            public void onAnswer(JSONObject json) throws JSONException {
                if (!json.isNull("error_code")) {
                    // Any error code triggers one key change and a retry; a second error ends in
                    // fail with the server's message.
                    if (!retried) {
                        GetKeyUtils.keyUnavailable(IMGEditActivity.this, appId, used, limit, keyCallback(null, text));
                    } else {
                        fail("翻译失败：" + json.optString("error_msg"));
                    }
                    return;
                }
                // Each trans_result entry's dst becomes one line of the output, and the lines are
                // joined with newlines.
                JSONArray results = json.getJSONArray("trans_result");
                StringBuilder result = new StringBuilder();
                for (int i = 0; i < results.length(); i++) {
                    if (i > 0) {
                        result.append("\n");
                    }
                    result.append(results.getJSONObject(i).getString("dst"));
                }
                tv_result.setText(result);
                // The button is re-enabled only here or in fail, which closes the chain the button
                // started.
                tv_translate.setEnabled(true);
            }
        });
    }

    /**
     * 提示失败，清掉还在显示的"正在识别"/"正在翻译"
     */
    private void fail(String message) {
        // Only the placeholder texts are cleared, so recognized text that is already shown
        // survives a translation failure.
        if (tv_original.getText().toString().equals("正在识别。。。。")) {
            tv_original.setText("");
        }
        if (tv_result.getText().toString().equals("正在翻译。。。。")) {
            tv_result.setText("");
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        tv_translate.setEnabled(true);
    }

    private interface Answer {
        void onAnswer(JSONObject json) throws JSONException;
    }

    /**
     * POST一个表单，在主线程处理返回的JSON；请求失败时检查网络
     */
    private void call(String url, FormBody body, final Answer answer) {
        // Both failures and replies are posted to the main thread, because fail and the answers
        // update views.
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        IsInternet.checkNetwork(IMGEditActivity.this);
                        fail("网络请求失败，请稍后重试");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the OkHttp thread; a reply that is not a JSON object ends in
                // the same network failure message.
                final String result = response.body().string();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            answer.onAnswer(new JSONObject(result));
                        } catch (JSONException e) {
                            fail("网络请求失败，请稍后重试");
                        }
                    }
                });
            }
        });
    }

    /**
     * 图片和裁剪框。拖边或角改变框的大小，拖框内移动框；松手后框弹回图片以内。
     * 裁剪后剩下的部分从框的位置归位到中间。
     */
    static class CropView extends View {
        /**
         * Edge flags combine, so a touch near a corner moves two edges (for example LEFT|TOP);
         * MOVE is always used alone.
         */
        private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;
        private Bitmap bitmap;
        /**
         * Holds the image centre, the scale and the rotation; fit and crop only ever set the
         * rotation to 0.
         */
        private final IMGHoming homing = new IMGHoming(0, 0, 1, 0);
        /**
         * image is the bitmap's on-screen rectangle, which place derives from homing; frame is the
         * crop box in the same view coordinates.
         */
        private final RectF image = new RectF();
        private final RectF frame = new RectF();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * 24 dp: the touch tolerance around edges and the minimum frame size; one eighth of it is
         * the border width.
         */
        private final float slop;
        private final float margin;
        private int drag;
        private float lastX, lastY;
        private ValueAnimator animator;

        CropView(Context context) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            slop = 24 * density;
            margin = 16 * density;
        }

        void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            // Before layout getWidth is 0 and fit does nothing, so image keeps scale 1 around the
            // origin until onSizeChanged calls this again with the real size.
            fit(homing);
            place();
            frame.set(image);
            invalidate();
        }

        /**
         * 图片居中、完整显示时的位置和缩放
         */
        private void fit(IMGHoming target) {
            if (bitmap == null || getWidth() == 0) {
                return;
            }
            // Largest scale that fits both axes inside the margins: a 2000 by 1500 bitmap in a
            // 1080 by 1920 view with 48 px margins gives min(984/2000, 1824/1500) = 0.492.
            float scale = Math.min((getWidth() - 2 * margin) / bitmap.getWidth(), (getHeight() - 2 * margin) / bitmap.getHeight());
            target.set(getWidth() / 2f, getHeight() / 2f, scale, 0);
        }

        private void place() {
            if (bitmap == null) {
                return;
            }
            float w = bitmap.getWidth() * homing.scale / 2;
            float h = bitmap.getHeight() * homing.scale / 2;
            image.set(homing.x - w, homing.y - h, homing.x + w, homing.y + h);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Refits and resets the frame on every size change, discarding any selection made so
            // far.
            setBitmap(bitmap);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap == null) {
                return;
            }
            // The bitmap is drawn with homing's transform, which matches the image rectangle that
            // place computes.
            canvas.save();
            canvas.translate(homing.x, homing.y);
            canvas.rotate(homing.rotate);
            canvas.scale(homing.scale, homing.scale);
            canvas.drawBitmap(bitmap, -bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f, null);
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
            // Dims the four bands around the frame and leaves the selected area undimmed.
            paint.setColor(0x99000000);
            canvas.drawRect(0, 0, getWidth(), frame.top, paint);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), paint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(slop / 8);
            paint.setColor(Color.WHITE);
            canvas.drawRect(frame, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (bitmap == null) {
                return false;
            }
            float x = event.getX();
            float y = event.getY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch cancels any running animation before the drag starts.
                    if (animator != null) {
                        animator.cancel();
                        animator = null;
                    }
                    drag = 0;
                    // A vertical edge is hit only within slop of its x and within the frame's
                    // height plus slop, and a horizontal edge likewise, so a corner sets two
                    // flags.
                    if (y > frame.top - slop && y < frame.bottom + slop) {
                        if (Math.abs(x - frame.left) < slop) {
                            drag |= LEFT;
                        } else if (Math.abs(x - frame.right) < slop) {
                            drag |= RIGHT;
                        }
                    }
                    if (x > frame.left - slop && x < frame.right + slop) {
                        if (Math.abs(y - frame.top) < slop) {
                            drag |= TOP;
                        } else if (Math.abs(y - frame.bottom) < slop) {
                            drag |= BOTTOM;
                        }
                    }
                    // A touch inside the frame but away from every edge moves the whole frame.
                    if (drag == 0 && frame.contains(x, y)) {
                        drag = MOVE;
                    }
                    lastX = x;
                    lastY = y;
                    // Returning false outside the frame and its edges declines the gesture, so no
                    // MOVE events follow.
                    return drag != 0;
                case MotionEvent.ACTION_MOVE:
                    float dx = x - lastX;
                    float dy = y - lastY;
                    lastX = x;
                    lastY = y;
                    if (drag == MOVE) {
                        frame.offset(dx, dy);
                    } else {
                        if ((drag & LEFT) != 0) {
                            // Each edge stops slop short of the opposite one, so the frame never
                            // shrinks below slop or turns inside out.
                            frame.left = Math.min(frame.left + dx, frame.right - slop);
                        }
                        if ((drag & RIGHT) != 0) {
                            frame.right = Math.max(frame.right + dx, frame.left + slop);
                        }
                        if ((drag & TOP) != 0) {
                            frame.top = Math.min(frame.top + dy, frame.bottom - slop);
                        }
                        if ((drag & BOTTOM) != 0) {
                            frame.bottom = Math.max(frame.bottom + dy, frame.top + slop);
                        }
                    }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Releasing or losing the gesture always runs homeFrame, which may leave the
                    // frame unchanged.
                    homeFrame();
                    return true;
                default:
                    return true;
            }
        }

        /**
         * 框超出图片时弹回：移动的框整体移回，拖动的边停在图片边上
         */
        private void homeFrame() {
            RectF target = new RectF(frame);
            if (drag == MOVE) {
                // A moved frame shifts back as a whole: a left edge 30 px outside the image gives
                // an x offset of +30.
                target.offset(Math.max(0, image.left - target.left) + Math.min(0, image.right - target.right),
                        Math.max(0, image.top - target.top) + Math.min(0, image.bottom - target.bottom));
            }
            // intersect clips a resized frame to the image; a frame lying wholly outside the image
            // is reset to the full image.
            if (!target.intersect(image)) {
                target.set(image);
            }
            // A frame already inside the image needs no animation.
            if (target.equals(frame)) {
                return;
            }
            // Animates from a copy of the current frame to target over 200 ms; each step only
            // redraws.
            animator = ValueAnimator.ofObject(new IMGRectFEvaluator(frame), new RectF(frame), target);
            animator.setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    invalidate();
                }
            });
            animator.start();
        }

        /**
         * 按框裁出图片，显示裁出的部分并让它归位到中间；返回裁出的图片
         */
        Bitmap crop() {
            if (animator != null) {
                // end jumps a running animation to its final value, so the crop uses the settled
                // frame and homing.
                animator.end();
            }
            // View coordinates become bitmap pixels by offsetting from the image corner and
            // dividing by the scale: at scale 0.5, a frame 100 px in from the image's left edge
            // starts at pixel 200. left and top are capped at one less than the size, and right
            // and bottom are kept at least one past them, so the crop is never empty.
            int left = clamp((frame.left - image.left) / homing.scale, bitmap.getWidth() - 1);
            int top = clamp((frame.top - image.top) / homing.scale, bitmap.getHeight() - 1);
            int right = Math.max(left + 1, clamp((frame.right - image.left) / homing.scale, bitmap.getWidth()));
            int bottom = Math.max(top + 1, clamp((frame.bottom - image.top) / homing.scale, bitmap.getHeight()));
            Bitmap cropped = Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
            // start is the old frame centre at the old scale, which puts the cropped pixels where
            // they were shown; end is the centred fit for the cropped bitmap.
            IMGHoming start = new IMGHoming(frame.centerX(), frame.centerY(), homing.scale, 0);
            IMGHoming end = new IMGHoming(0, 0, 1, 0);
            // bitmap must be replaced before fit(end) so that the fit uses the cropped size.
            bitmap = cropped;
            fit(end);
            homing.set(start.x, start.y, start.scale, start.rotate);
            place();
            frame.set(image);
            animator = ValueAnimator.ofObject(new IMGHomingEvaluator(homing), start, end);
            animator.setDuration(300);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each step recomputes image from homing and pins the frame to it, so the
                    // frame grows and shrinks with the picture.
                    place();
                    frame.set(image);
                    invalidate();
                }
            });
            animator.start();
            return cropped;
        }

        private static int clamp(float value, int max) {
            // Rounds to the nearest pixel and clamps the result into 0..max.
            return Math.max(0, Math.min(max, Math.round(value)));
        }
    }
}

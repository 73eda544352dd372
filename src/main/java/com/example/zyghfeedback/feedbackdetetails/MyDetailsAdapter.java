/*
 * Shows a feedback conversation in a RecyclerView using three row kinds: staff messages on the
 * left, user messages on the right, and a title row with the original feedback text and up to
 * three images. getItemViewType maps each entry's source string to a row kind. onCreateViewHolder
 * builds the matching holder, and onBindViewHolder fills it from the model at that position. Image
 * messages load through Glide, and a tap opens OtherActivity with a shared-element transition
 * named "sharedView". Staff tip rows also hide the static input bar FeedbackDetails.rl_input.
 * Their yes/no taps go to the listener only if it was set before the row was bound.
 */
package com.example.zyghfeedback.feedbackdetetails;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.example.zyghfeedback.R;
import com.example.zyghfeedback.assist.FeedbackGlobalManager;
import com.example.zyghfeedback.head.OtherActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@SuppressWarnings("ALL")
public class MyDetailsAdapter extends RecyclerView.Adapter {

    /**
     * The list is held by reference, not copied, so later changes to it show up after the adapter
     * is notified. A null list gives an item count of zero.
     */
    private List<MyFeedbackDetailsModel> myFeedbackDetailsModels;
    /**
     * This context inflates row layouts, starts Glide requests, looks up the app icon and runs the
     * MediaStore queries. Image taps cast the clicked view's own context to Activity, not this
     * one.
     */
    private Context mContext;
    private LayoutInflater inflater;//用于吧布局文件转换成view对象
    /**
     * Starts true, so the first tap on any title arrow expands the text.
     */
    private Boolean collapsed = true;

    public MyDetailsAdapter(List<MyFeedbackDetailsModel> myFeedbackDetailsModels, Context mContext) {
        this.myFeedbackDetailsModels = myFeedbackDetailsModels;
        this.mContext = mContext;
        inflater = LayoutInflater.from(mContext);
    }

    //创建viewholder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // The parent is not passed on, so getViewHolderByViewType inflates row views with no
        // parent.
        return getViewHolderByViewType(viewType);
    }


    /**
     * Receives the answer taps from staff tip rows. While it is null, onBindViewHolder attaches no
     * tap handlers to tv_no and tv_yes.
     */
    protected OnItemClickListener mItemClickListener;

    /**
     * ontv_no receives only the tapped view. ontv_yes receives the whole left holder of the row
     * that was bound, so the receiver can act on that row's views.
     */
    public static interface OnItemClickListener {
        public void ontv_no(View view);

        public void ontv_yes(ViewHolderLeft holder);

    }

    /**
     * The field is read during binding, so only rows bound after this call get answer handlers.
     * Set it before the adapter is attached, or rebind the rows afterwards.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;

    }

    /**
     * Row kind codes returned by getItemViewType and switched on in getViewHolderByViewType; the
     * three must stay distinct.
     */
    private static final int LEFT = 1;
    private static final int RIGHT = 0;
    private static final int TITLE = 3;

    @Override
    public int getItemViewType(int position) {

        // getSource must not return null, because equals is called on its result. "1" gives LEFT
        // and "3" gives TITLE. "0", the literal string "null" and any other value, such as "7",
        // all give RIGHT.
        if (myFeedbackDetailsModels.get(position).getSource().equals("1")) { //客服处理TIPS
            return LEFT;
        } else if (myFeedbackDetailsModels.get(position).getSource().equals("0")) {//用户

            return RIGHT;
        } else if (myFeedbackDetailsModels.get(position).getSource().equals("null")) {//用户
            return RIGHT;
        } else if (myFeedbackDetailsModels.get(position).getSource().equals("3")) {//标题
            return TITLE;
        } else {
            return RIGHT;
        }
    }

    /**
     * Wraps the inflated layout that matches viewType in its holder. A viewType outside the three
     * codes leaves viewHolder null.
     */
    private RecyclerView.ViewHolder getViewHolderByViewType(int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        View left_view = View.inflate(mContext, R.layout.left_item, null);
        View right_view = View.inflate(mContext, R.layout.right_item, null);
        View title_view = View.inflate(mContext, R.layout.title_item, null);
        switch (viewType) {
            case RIGHT:
                viewHolder = new ViewHolderRight(right_view);
                break;
            case LEFT:
                viewHolder = new ViewHolderLeft(left_view);
                break;
            case TITLE:
                viewHolder = new ViewHolderTitle(title_view);
                break;
        }
        return viewHolder;
    }


    /**
     * Asks the PackageManager for this app's own ApplicationInfo and returns its icon.
     * onBindViewHolder uses that icon as the avatar of every staff row. The method is synchronized
     * on the class.
     */
    public static synchronized Drawable getAppIcon(Context context) {
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        try {
            packageManager = context.getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        return packageManager.getApplicationIcon(applicationInfo);
    }


    //绑定viewholder
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // The entry is read once so the click listeners created below capture this model, not a
        // position that can change later.
        final MyFeedbackDetailsModel myFeedbackModel = myFeedbackDetailsModels.get(position);

        if (holder instanceof ViewHolderLeft) {
            // Only a staff tip shows the "solved?" yes/no bar. That is source "1", type "2" and
            // isValid "1"; all three getters must be non-null. A state of 1 means the user has
            // already answered, so the yes/no bar and the input bar are hidden.
            if (myFeedbackModel.getSource().equals("1")
                    && myFeedbackModel.getType().equals("2")
                    && myFeedbackModel.getIsValid().equals("1")) { //客服处理TIPS
                if (myFeedbackModel.getState() == 1){
                    ((ViewHolderLeft) holder).ll_solve.setVisibility(View.GONE);
                     // rl_input is a static view on FeedbackDetails, so binding this row hides the
                     // input bar for the whole screen, not just inside the row.
                     FeedbackDetails.rl_input.setVisibility(View.GONE); //用户已经点击了
                }else{
                    if(myFeedbackModel.isNo()){
                        ((ViewHolderLeft) holder).ll_solve.setVisibility(View.VISIBLE);//用户没有点击任何一个
                    }else {
                        ((ViewHolderLeft) holder).ll_solve.setVisibility(View.GONE);//用户点击了yes
                    }
                    FeedbackDetails.rl_input.setVisibility(View.GONE);//tips消息 下面获取键盘的横条
                    // Handlers are set again on each bind because holders are recycled. Each one
                    // captures the holder from this bind, so ontv_yes is handed the row that was
                    // tapped.
                    if (mItemClickListener != null) {

                        ((ViewHolderLeft) holder).tv_no.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mItemClickListener.ontv_no(view);
                            }
                        });
                    }
                    if (mItemClickListener != null) {

                        ((ViewHolderLeft) holder).tv_yes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mItemClickListener.ontv_yes((ViewHolderLeft) holder);
                            }
                        });
                    }
                }

            } else {
                ((ViewHolderLeft) holder).ll_solve.setVisibility(View.GONE);
            }
            ((ViewHolderLeft) holder).iv_head.setImageDrawable(getAppIcon(mContext));

            // Type "1" marks an image message, and its message string is the image source passed
            // to Glide. Any other type, including the tip type "2", shows the message as text.
            // getType must not be null.
            if (myFeedbackModel.getType().equals("1")) {
                ((ViewHolderLeft) holder).tv_text.setVisibility(View.GONE);
                ((ViewHolderLeft) holder).iv_photo.setVisibility(View.VISIBLE);
                // The request is tied to mContext and loads into iv_photo. The date is set in both
                // branches, so every staff row shows its creation time.
                Glide.with(mContext)
                        .load(myFeedbackModel.getMessage())
                        .into(((ViewHolderLeft) holder).iv_photo);
                ((ViewHolderLeft) holder).tv_date.setText(getUserDate(myFeedbackModel.getCreateTime()));
                ((ViewHolderLeft) holder).iv_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The image source is passed in the "photo" extra. The view's context is
                        // cast to Activity for the scene transition, so the list must live inside
                        // an Activity.
                        view.getContext().startActivity(new Intent(view.getContext(), OtherActivity.class).
                                        putExtra("photo", myFeedbackModel.getMessage()),
                                ActivityOptions.makeSceneTransitionAnimation((Activity) view.getContext(), view, "sharedView").toBundle());
                    }
                });
            } else {
                ((ViewHolderLeft) holder).tv_text.setVisibility(View.VISIBLE);
                ((ViewHolderLeft) holder).iv_photo.setVisibility(View.GONE);
                ((ViewHolderLeft) holder).tv_text.setText(myFeedbackModel.getMessage());
                ((ViewHolderLeft) holder).tv_date.setText(getUserDate(myFeedbackModel.getCreateTime()));
            }

        } else if (holder instanceof ViewHolderRight) {
            // The user's avatar comes from the global manager. A value starting with "http" is
            // loaded by Glide with a circle crop, and any other non-empty value is treated as a
            // file path. A null or empty value falls back to default_head.
            String headImageStr = FeedbackGlobalManager.getInstanse().getHeadImageStr();
            if (headImageStr != null && headImageStr != "" && !headImageStr.equals(null) && !headImageStr.isEmpty()) {
                if (headImageStr.startsWith("http")) {
                    Glide.with(mContext)
                            .load(headImageStr)
                            .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                            .into(((ViewHolderRight) holder).iv_head);
                } else {
                    // The path is first resolved to a MediaStore content uri, then decoded during
                    // binding. When decoding fails, the helper returns null and setImageBitmap
                    // clears the avatar.
                    Bitmap bitmap = getBitmapFromUri(mContext, getImageContentUri(mContext, headImageStr));
                    ((ViewHolderRight) holder).iv_head.setImageBitmap(bitmap);
                }
            } else {
                ((ViewHolderRight) holder).iv_head.setImageResource(R.mipmap.default_head);
            }
            // Same image-or-text split as the staff row. User rows have no answer bar and never
            // touch rl_input.
            if (myFeedbackModel.getType().equals("1")) {
                ((ViewHolderRight) holder).tv_text.setVisibility(View.GONE);
                ((ViewHolderRight) holder).iv_photo.setVisibility(View.VISIBLE);
                Glide.with(mContext)
                        .load(myFeedbackModel.getMessage())
                        .into(((ViewHolderRight) holder).iv_photo);
                ((ViewHolderRight) holder).tv_date.setText(getUserDate(myFeedbackModel.getCreateTime()));
                ((ViewHolderRight) holder).iv_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // As in the staff row, a tap sends the message source in the "photo" extra
                        // and animates the tapped view as the shared element.
                        view.getContext().startActivity(new Intent(view.getContext(), OtherActivity.class).
                                        putExtra("photo", myFeedbackModel.getMessage()),
                                ActivityOptions.makeSceneTransitionAnimation((Activity) view.getContext(), view, "sharedView").toBundle());
                    }
                });
            } else {
                ((ViewHolderRight) holder).tv_text.setVisibility(View.VISIBLE);
                ((ViewHolderRight) holder).iv_photo.setVisibility(View.GONE);
                ((ViewHolderRight) holder).tv_text.setText(myFeedbackModel.getMessage());
                ((ViewHolderRight) holder).tv_date.setText(getUserDate(myFeedbackModel.getCreateTime()));
            }
        } else if (holder instanceof ViewHolderTitle) {
            ((ViewHolderTitle) holder).tv_text.setText(myFeedbackModel.getMessage());            //对显示文本内容在纵轴上的高度进行监听
            ((ViewHolderTitle) holder).tv_text.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ((ViewHolderTitle) holder).tv_text.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // The line count is known only after layout, so a global layout listener is
                    // used; it removes itself first and runs once per bind. Over 3 lines shows the
                    // expand arrow: 5 lines gives visible, and 3 gives gone.
                    if (((ViewHolderTitle) holder).tv_text.getLineCount() > 3) {
                        ((ViewHolderTitle) holder).iv_more.setVisibility(View.VISIBLE);
                    } else {
                        ((ViewHolderTitle) holder).iv_more.setVisibility(View.GONE);
                    }
                }
            });
            ((ViewHolderTitle) holder).iv_more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // collapsed is a single field for the whole adapter, so every title row shares one
                    // expanded or collapsed state. true means collapsed: a click expands the text
                    // to unlimited lines and swaps the arrow icon, and the next click returns to
                    // three lines with an end ellipsis.
                    if (collapsed) {
                        collapsed = false;
                        ((ViewHolderTitle) holder).iv_more.setImageResource(R.mipmap.more);
                        ((ViewHolderTitle) holder).tv_text.setEllipsize(null);
                        ((ViewHolderTitle) holder).tv_text.setMaxLines(Integer.MAX_VALUE);
                        ((ViewHolderTitle) holder).tv_text.setSingleLine(false);
                    } else {
                        collapsed = true;
                        ((ViewHolderTitle) holder).iv_more.setImageResource(R.mipmap.more_open);
                        ((ViewHolderTitle) holder).tv_text.setEllipsize(TextUtils.TruncateAt.END);
                        ((ViewHolderTitle) holder).tv_text.setMaxLines(3);
                    }
                }
            });
            ((ViewHolderTitle) holder).tv_date.setText(getUserDate(myFeedbackModel.getCreateTime()));
            // Only img1 is checked. The string "null" hides the whole image strip, and any other
            // value shows it and loads all three slots; getImg1 must not be null.
            if (myFeedbackModel.getImg1().equals("null")) {
                ((ViewHolderTitle) holder).ll_img.setVisibility(View.GONE);
            } else {
                ((ViewHolderTitle) holder).ll_img.setVisibility(View.VISIBLE);
                // Each slot loads its own image and, on tap, opens OtherActivity with that image
                // in the "photo" extra and a shared-element transition.
                Glide.with(mContext)
                        .load(myFeedbackModel.getImg1())
                        .into(((ViewHolderTitle) holder).iv_img1);
                ((ViewHolderTitle) holder).iv_img1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.getContext().startActivity(new Intent(view.getContext(), OtherActivity.class).
                                        putExtra("photo", myFeedbackModel.getImg1()),
                                ActivityOptions.makeSceneTransitionAnimation((Activity) view.getContext(), view, "sharedView").toBundle());

                    }
                });
                // The second slot loads img2, and its tap sends img2 rather than img1.
                Glide.with(mContext)
                        .load(myFeedbackModel.getImg2())
                        .into(((ViewHolderTitle) holder).iv_img2);
                ((ViewHolderTitle) holder).iv_img2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.getContext().startActivity(new Intent(view.getContext(), OtherActivity.class).
                                        putExtra("photo", myFeedbackModel.getImg2()),
                                ActivityOptions.makeSceneTransitionAnimation((Activity) view.getContext(), view, "sharedView").toBundle());

                    }
                });
                // The third slot loads img3, and its tap sends img3 in the same way.
                Glide.with(mContext)
                        .load(myFeedbackModel.getImg3())
                        .into(((ViewHolderTitle) holder).iv_img3);
                ((ViewHolderTitle) holder).iv_img3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.getContext().startActivity(new Intent(view.getContext(), OtherActivity.class).
                                        putExtra("photo", myFeedbackModel.getImg3()),
                                ActivityOptions.makeSceneTransitionAnimation((Activity) view.getContext(), view, "sharedView").toBundle());
                    }
                });
            }

        }

    }

    /**
     * 从资源标识符获取图片
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        // Opens the uri read-only through the content resolver and decodes the image at full size.
        // Any exception on the way is printed and leaves the result null, so callers must accept a
        // null bitmap.
        Bitmap bitmap = null;
        ParcelFileDescriptor parcelFileDescriptor;
        try {
            parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * 通过文件路径获取图片的content uri
     */
    public static Uri getImageContentUri(Context context, String path) {
        // Looks for the MediaStore image row whose DATA column equals the given path exactly. Only
        // the _ID column is asked for.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[]{ path }, null);

        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // When no row matches, an existing file is inserted as a new MediaStore row holding
            // only its path, and the uri of that row is returned. A path that does not exist gives
            // null.
            if (new File(path).exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                return context.getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * 日期转换为 年月日 时间
     */
    public static String getUserDate(long time) {
        // Formats milliseconds since the epoch using the device's default time zone and a 24-hour
        // clock. For example, 0 in UTC gives 1970-01-01 00:00:00.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(time));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so an adapter built before data arrives shows no rows.
        return myFeedbackDetailsModels == null ? 0 : myFeedbackDetailsModels.size();
    }

    /**
     * Holds the views of a user row from right_item: avatar, text, image and date.
     */
    private class ViewHolderRight extends RecyclerView.ViewHolder {
        TextView tv_date;
        TextView tv_text;
        ImageView iv_head;
        ImageView iv_photo;

        public ViewHolderRight(View itemView) {
            super(itemView);
            tv_date = (TextView) itemView.findViewById(R.id.tv_date);
            tv_text = (TextView) itemView.findViewById(R.id.tv_text);
            iv_head = (ImageView) itemView.findViewById(R.id.iv_head);
            iv_photo = (ImageView) itemView.findViewById(R.id.iv_photo);
            iv_head = (ImageView) itemView.findViewById(R.id.iv_head);
        }
    }

    /**
     * Public because it is the type passed to OnItemClickListener.ontv_yes, so implementers
     * outside this class work with it. Its fields are package-private.
     */
    public class ViewHolderLeft extends RecyclerView.ViewHolder {
        TextView tv_date;
        TextView tv_text;
        ImageView iv_head;
        ImageView iv_photo;
        LinearLayout ll_solve;
        TextView tv_no;
        TextView tv_yes;

        public ViewHolderLeft(View itemView) {
            super(itemView);
            tv_date = (TextView) itemView.findViewById(R.id.tv_date);
            tv_text = (TextView) itemView.findViewById(R.id.tv_text);
            iv_head = (ImageView) itemView.findViewById(R.id.iv_head);
            iv_photo = (ImageView) itemView.findViewById(R.id.iv_photo);
            ll_solve = (LinearLayout) itemView.findViewById(R.id.ll_solve);
            tv_no = (TextView) itemView.findViewById(R.id.tv_no);
            tv_yes = (TextView) itemView.findViewById(R.id.tv_yes);
        }
    }

    /**
     * Holds the views of the title row from title_item: the text with its expand arrow, the date
     * and a strip of three image slots.
     */
    private class ViewHolderTitle extends RecyclerView.ViewHolder {
        TextView tv_date;
        TextView tv_text;
        ImageView iv_head;
        ImageView iv_img1;
        ImageView iv_img2;
        ImageView iv_img3;
        ImageView iv_more;
        LinearLayout ll_img;


        public ViewHolderTitle(View itemView) {
            super(itemView);
            tv_date = (TextView) itemView.findViewById(R.id.tv_date);
            tv_text = (TextView) itemView.findViewById(R.id.tv_text);
            iv_head = (ImageView) itemView.findViewById(R.id.iv_head);
            iv_img1 = (ImageView) itemView.findViewById(R.id.iv_img1);
            iv_img2 = (ImageView) itemView.findViewById(R.id.iv_img2);
            iv_img3 = (ImageView) itemView.findViewById(R.id.iv_img3);
            iv_more = (ImageView) itemView.findViewById(R.id.iv_more);
            ll_img = (LinearLayout) itemView.findViewById(R.id.ll_img);
        }
    }




}

/*
 * Shows a dialog that lists installed apps able to share a message, and launches the one the user
 * taps with an intent built for that kind of app. At construction the grid is filled by querying
 * the package manager three times: email senders, SMS viewers and plain-text senders. Results are
 * merged by package name, plain-text senders are kept only when their package matches one of the
 * known target patterns, and the list is sorted by label ignoring case. The email and SMS queries
 * also record package names in two sets, which the click listener reads to choose between an
 * email, SMS or target intent. Each intent takes its text from the subject, long message, short
 * message and link passed to the constructor, and the dialog dismisses itself after every click.
 */
package com.solvefen.lib.propeller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class PropellerSDKSocialPostDialog extends Dialog {
    /**
     * Sizes in density-independent pixels. Wherever they are used they are converted with
     * PropellerSDKUtil.dipsToPx against the current display metrics and rounded to whole pixels.
     */
    private static final float COLUMN_WIDTH_DIPS = 100;
    private static final float ICON_SIZE_DIPS    = 50;
    private static final float PADDING           = 10;
    
    private static final int NUM_COLUMNS = 2;

    /**
     * Email and target apps both use ACTION_SEND and differ only by MIME type. SMS is queried and
     * launched with ACTION_VIEW and the SMS directory type instead.
     */
    private static final String INTENT_ACTION_EMAIL  = Intent.ACTION_SEND;
    private static final String INTENT_ACTION_SMS    = Intent.ACTION_VIEW;
    private static final String INTENT_ACTION_TARGET = Intent.ACTION_SEND;

    /**
     * Extra key under which getSMSIntent puts a second copy of the post text, alongside
     * EXTRA_TEXT.
     */
    private static final String INTENT_EXTRA_SMS_TEXT = "sms_body";

    private static final String MIME_TYPE_EMAIL  = "message/rfc822";
    private static final String MIME_TYPE_SMS    = "vnd.android-dir/mms-sms";
    private static final String MIME_TYPE_TARGET = "text/plain";
    
    /**
     * Known share targets. Each entry gives a package regex, which message to post, whether to
     * append the link and whether to attach the image. A null text type posts no message text, so
     * the last entry sends only the link. Order matters, because getTargetIntent uses the first
     * entry whose regex matches.
     */
    private static final AppData[] TARGET_APP_DATA = {
        new AppData("^com\\.google\\.android\\.apps\\.plus$", TextType.SHORT, true,  false),
        new AppData("^com\\.twitter\\.android$",              TextType.SHORT, true,  false),
        new AppData("^com\\.facebook\\..+$",                  null,           true,  false)
    };
    
    /**
     * Must stay below TARGET_APP_DATA, because static fields initialise in textual order. Declared
     * above it, getTargetPackageNamePattern would loop over a still-null array.
     */
    private static final Pattern TARGET_PACKAGE_NAME_PATTERN = getTargetPackageNamePattern();
        
    private enum TextType {LONG, SHORT};
    
    /**
     * Posting rules for one app. getEmailIntent and getSMSIntent also build instances with a null
     * regex; this works because buildIntent never reads packageNameRegex.
     */
    private static class AppData {
        public final String    packageNameRegex;
        public final TextType  postTextType;
        public final boolean   postLinkUrl;
        public final boolean   postImage;
        
        public AppData(String packageNameRegex, TextType postTextType, boolean postLinkUrl, boolean postImage) {
            this.packageNameRegex = packageNameRegex;
            this.postTextType     = postTextType;
            this.postLinkUrl      = postLinkUrl;
            this.postImage        = postImage;
        }
    }
    
    private String mSubject;
    private String mLongMessage;
    private String mShortMessage;
    private String mLinkUrl;
    
    /**
     * Filled by loadAppMap while the content view is built, and read by onItemClick. The two sets
     * never share a package, because loadAppMap skips packages already in the map and the email
     * query runs first.
     */
    private Set<String> mEmailAppPackageNames;
    private Set<String> mSMSAppPackageNames;
    
    public PropellerSDKSocialPostDialog(Context context, PropellerSDKSocialAction defaultAction, String subject, String longMessage, String shortMessage, String linkUrl) {
        super(context);
        
        // The title is the action's value with its first letter upper-cased and " via" appended;
        // for example a value of "share" becomes "Share via".
        StringBuilder titleBuilder = new StringBuilder(defaultAction.value());
        
        titleBuilder.setCharAt(0, Character.toUpperCase(titleBuilder.charAt(0)));
        titleBuilder.append(" via");
        
        mSubject      = subject;
        mLongMessage  = longMessage;
        mShortMessage = shortMessage;
        mLinkUrl      = linkUrl;
        
        // The sets must exist before setContentView below, because building the content view fills
        // them through loadAppMap.
        mSMSAppPackageNames   = new HashSet<String>();
        mEmailAppPackageNames = new HashSet<String>();
        
        setTitle(titleBuilder.toString());
        setContentView(getContentView(context));
    }
    
    /**
     * The order of the three loads sets precedence. An app found by the email query keeps its
     * email ResolveInfo and role even if it also answers SMS or plain-text send, and SMS likewise
     * wins over plain text.
     */
    private List<ResolveInfo> getContentItems(Context context) {
        Map<String, ResolveInfo> appMap   = new HashMap<String, ResolveInfo>();
        Map<String, String>      labelMap = new HashMap<String, String>();
                
        loadAppMap(context, appMap, INTENT_ACTION_EMAIL,  MIME_TYPE_EMAIL,  labelMap, mEmailAppPackageNames);
        loadAppMap(context, appMap, INTENT_ACTION_SMS,    MIME_TYPE_SMS,    labelMap, mSMSAppPackageNames);
        loadAppMap(context, appMap, INTENT_ACTION_TARGET, MIME_TYPE_TARGET, labelMap, null);
        
        List<ResolveInfo> appList = new ArrayList<ResolveInfo>(appMap.values());
        
        // Sorting is needed because the order of HashMap.values() is unspecified. The sort keys
        // are the activity labels gathered in labelMap.
        Collections.sort(appList, new ContentItemComparator(labelMap));
        
        return appList;
    }
    
    private View getContentView(Context context) {        
        List<ResolveInfo> appList  = getContentItems(context);
        ContentAdapter    adapter  = new ContentAdapter(context, appList);
        ContentItemClickListener listener;
        DisplayMetrics    metrics;
        int               padding;
        GridView          view;

        listener = new ContentItemClickListener(context, adapter);
        metrics  = context.getResources().getDisplayMetrics();
        view     = new GridView(context);
                
        view.setNumColumns(NUM_COLUMNS);
        view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        // This width is the column's base size; with STRETCH_COLUMN_WIDTH the two columns widen to
        // share any leftover row width.
        view.setColumnWidth(Math.round(PropellerSDKUtil.dipsToPx(metrics, COLUMN_WIDTH_DIPS)));
        view.setVerticalSpacing(0);
        view.setGravity(Gravity.CENTER);
        view.setAdapter(adapter);
        view.setOnItemClickListener(listener);
        
        padding = Math.round(PropellerSDKUtil.dipsToPx(metrics, PADDING));
        
        view.setPadding(padding, padding, padding, padding);
        
        return view;
    }
    
    /**
     * Joins the target regexes into one alternation of the form (?:A)|(?:B)|(?:C). Each regex sits
     * in a non-capturing group so that its ^ and $ anchors bind only within that entry. The
     * pattern is used with matches(), so a name such as "com.twitter.android" passes through the
     * second group.
     */
    private static Pattern getTargetPackageNamePattern() {
        StringBuilder builder;
        Pattern       pattern;
        boolean       first;
        
        builder = new StringBuilder();
        first   = true;
        
        for (AppData data : TARGET_APP_DATA) {
            // The first-flag puts a '|' only between entries, never before the first one.
            if   (first)  first = false;
            else builder.append('|');
            
            builder.append("(?:");
            builder.append(data.packageNameRegex);
            builder.append(")");
        }
        
        pattern = Pattern.compile(builder.toString());
        
        return pattern;
    }
    
    /**
     * Queries the activities that answer the given action and MIME type. Each package not yet in
     * appMap is added with its first ResolveInfo and its activity label. A non-null packageNameSet
     * also records the package as belonging to this query's kind, for onItemClick.
     */
    private void loadAppMap(Context context, Map<String, ResolveInfo> appMap, String action, String mimeType, Map<String, String> labelMap, Set<String> packageNameSet) {
        PackageManager      packageManager;
        Intent              intent;
        List<ResolveInfo>   activityList;
        String              packageName, label;
        ActivityInfo        activityInfo;
        
        packageManager = context.getPackageManager();
        intent         = new Intent();
        
        intent.setAction(action);
        intent.setType(mimeType);
        
        // When a package has several matching activities, only the first one returned here is
        // kept; later ones fail the containsKey check.
        activityList = packageManager.queryIntentActivities(intent, 0);
        
        for (ResolveInfo resolveInfo : activityList) {
            activityInfo = resolveInfo.activityInfo;
            packageName  = activityInfo.packageName;
            
            // Without a package name set, only the known target apps are taken.
            if ((!appMap.containsKey(packageName)) && 
                (packageNameSet != null || TARGET_PACKAGE_NAME_PATTERN.matcher(packageName).matches())) {
                    appMap.put(packageName, resolveInfo);
                    
                    // This is the activity's label and is used only for sorting. ContentAdapter
                    // displays the application's label, so the visible text and the sort key can
                    // differ.
                    label = activityInfo.loadLabel(packageManager).toString();
                    
                    labelMap.put(packageName, label);
                    
                    if (packageNameSet != null) packageNameSet.add(packageName);
            }
        }
    }

    /**
     * Serves the sorted ResolveInfo list to the GridView. Each cell is a vertical LinearLayout
     * with an icon above a label, built once and then recycled through convertView with a
     * ViewHolder tag.
     */
    private class ContentAdapter extends BaseAdapter {
        private Context           mContext;
        private List<ResolveInfo> mItems;
        private int               mIconSize;
        private int               mPadding;
        
        public ContentAdapter(Context context, List<ResolveInfo> items) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            
            mContext  = context;
            mItems    = items;
            mIconSize = Math.round(PropellerSDKUtil.dipsToPx(metrics, ICON_SIZE_DIPS));
            mPadding  = Math.round(PropellerSDKUtil.dipsToPx(metrics, PADDING));
        }
        
        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            
            // Only a freshly built cell gets a ViewHolder tag. Recycled cells already carry
            // theirs, so the getTag lookup below works in both cases.
            if (convertView == null) {
                ImageView      icon;
                TextView       label;
                LinearLayout   view;
                
                icon = new ImageView(mContext);
                
                icon.setLayoutParams(new LinearLayout.LayoutParams(mIconSize, mIconSize));
                icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                
                label = new TextView(mContext);
                
                label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                
                view  = new LinearLayout(mContext);
                
                view.setGravity(Gravity.CENTER_HORIZONTAL);
                view.setOrientation(LinearLayout.VERTICAL);
                view.setPadding(mPadding, mPadding, mPadding, mPadding);                
                view.addView(icon);
                view.addView(label);
                
                convertView = view;
                holder      = new ViewHolder();
                
                holder.icon  = icon;
                holder.label = label;
                
                convertView.setTag(holder);
            }

            ApplicationInfo applicationInfo;
            PackageManager  packageManager;
            
            packageManager  = mContext.getPackageManager();
            applicationInfo = ((ResolveInfo) getItem(position)).activityInfo.applicationInfo;
            
            holder = (ViewHolder) convertView.getTag();

            // Icon and label are reloaded from the package manager on every bind, including
            // recycled cells, so a reused cell never keeps the previous app's image or text.
            holder.icon.setImageDrawable(applicationInfo.loadIcon(packageManager));
            holder.label.setText(applicationInfo.loadLabel(packageManager));
            
            return convertView;
        }

        private class ViewHolder {
            public ImageView icon;
            public TextView  label;
        }
    }
    
    /**
     * Orders items by their labels in the map, ignoring case. Every compared package must have an
     * entry; this holds because the sorted list is built from the same appMap that filled the
     * label map.
     */
    private class ContentItemComparator implements Comparator<ResolveInfo> {
        private Map<String, String> mPackageNameLabelMap;
        
        public ContentItemComparator(Map<String, String> packageNameLabelMap) {
            mPackageNameLabelMap = packageNameLabelMap;
        }
        
        @Override
        public int compare(ResolveInfo resolveInfo1, ResolveInfo resolveInfo2) {
            ActivityInfo activityInfo1;
            ActivityInfo activityInfo2;
            String       packageName1;
            String       packageName2;
            int          result;
            
            activityInfo1 = resolveInfo1.activityInfo;
            activityInfo2 = resolveInfo2.activityInfo;
            
            packageName1  = activityInfo1.packageName;
            packageName2  = activityInfo2.packageName;
            
            result        = mPackageNameLabelMap.get(packageName1).compareToIgnoreCase(mPackageNameLabelMap.get(packageName2));
            
            return result;
        }
    }
    
    private class ContentItemClickListener implements AdapterView.OnItemClickListener {
        private Context  mContext;
        private Adapter  mAdapter;
        
        public ContentItemClickListener(Context context, Adapter adapter) {
            mContext = context;
            mAdapter = adapter;
        }
        
        /**
         * Builds the message from appData: first the chosen text, then the link. The link is
         * separated by a blank line for LONG, by a space for SHORT, and by nothing when there is
         * no text type. For example, SHORT with a link gives "<short> <link>". An empty message
         * becomes a null EXTRA_TEXT.
         */
        private Intent buildIntent(ActivityInfo activityInfo, String action, String mimeType, AppData appData) {
            StringBuilder builder;
            Intent        intent;
            String        postMessage, packageName, className;
            Uri           imageUri;
             
            builder = new StringBuilder();
            
            if (appData.postTextType != null) {
                switch (appData.postTextType) {
                    case LONG:
                        builder.append(mLongMessage);
                        
                        break;
                    case SHORT:
                        builder.append(mShortMessage);
                        
                        break;
                }                
            }
            
            if (appData.postLinkUrl) {
                if (appData.postTextType != null) {
                    switch (appData.postTextType) {
                        case LONG:
                            builder.append("\n\n");
                            
                            break;
                        case SHORT:
                            builder.append(' ');
                            
                            break;
                    }                    
                }
                
                builder.append(mLinkUrl);
            }
            
            postMessage = builder.length() > 0 ? builder.toString() : null;
            
            if (appData.postImage) {                
                // When postImage is set, EXTRA_STREAM gets an android.resource URI made of this
                // app's package name and its application icon resource id.
                imageUri = Uri.parse(new StringBuffer().
                                             append("android.resource://").
                                             append(mContext.getPackageName()).
                                             append('/').
                                             append(PropellerSDKUtil.getApplicationIconResId(mContext)).
                                             toString());
            }
            else imageUri = null;
            
            packageName = activityInfo.packageName;
            className   = activityInfo.name;
            
            intent      = new Intent();
            
            intent.setAction(action);
            intent.setType(mimeType);
            // Names the exact activity picked in the grid, which makes the intent explicit instead
            // of leaving resolution open.
            intent.setClassName(packageName, className);
            intent.putExtra(Intent.EXTRA_TEXT, postMessage);
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);

            return intent;
        }
        
        /**
         * Posts the long text, the link and the icon image. Because postLinkUrl is true the
         * builder always receives the link, so EXTRA_TEXT is non-null for the replace call.
         * Newlines become <br> in EXTRA_HTML_TEXT, so the blank line before the link turns into
         * <br><br>. EXTRA_EMAIL is an empty recipient array.
         */
        private Intent getEmailIntent(ActivityInfo activityInfo) {
            Intent intent;
            String text;
            
            intent = buildIntent(activityInfo, INTENT_ACTION_EMAIL, MIME_TYPE_EMAIL, new AppData(null, TextType.LONG, true, true));
            
            text   = intent.getStringExtra(Intent.EXTRA_TEXT).replace("\n", "<br>");
            
            intent.putExtra(Intent.EXTRA_EMAIL, new String[0]);
            intent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
            intent.putExtra(Intent.EXTRA_HTML_TEXT, text);
            
    	    return intent;
        }
        
        /**
         * Posts the short text and the link joined by a space, without an image. The same text is
         * put under both EXTRA_TEXT and sms_body.
         */
        private Intent getSMSIntent(ActivityInfo activityInfo) {
            Intent intent;    	
            
    	    intent = buildIntent(activityInfo, INTENT_ACTION_SMS, MIME_TYPE_SMS, new AppData(null, TextType.SHORT, true, false));
    	    
    	    intent.putExtra(INTENT_EXTRA_SMS_TEXT, intent.getStringExtra(Intent.EXTRA_TEXT));
    	    
    	    return intent;
        }
        
        /**
         * Returns the intent for the first TARGET_APP_DATA entry whose regex matches the package,
         * or null when none matches.
         */
        private Intent getTargetIntent(ActivityInfo activityInfo) {
            Intent intent;
            String packageName;
            
            intent      = null;    	    
    	    packageName = activityInfo.packageName;
    	    
    	    for (AppData data : TARGET_APP_DATA) {
    	        if (Pattern.matches(data.packageNameRegex, packageName)) {
    	            intent = buildIntent(activityInfo, INTENT_ACTION_TARGET, MIME_TYPE_TARGET, data);
    	            
    	            break;
    	        }
    	    }
    	    
    	    return intent;
        }
    	
        /**
         * The email set is checked before the SMS set, and any other package is treated as a
         * target app. The dialog is dismissed whether or not an intent was started.
         */
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {    	    
    	    ActivityInfo     activityInfo;
    	    Intent           intent;
    	    String           packageName;
    	        	    
    	    activityInfo = ((ResolveInfo) mAdapter.getItem(position)).activityInfo;    	    
    	    packageName  = activityInfo.packageName;
    	    
    	    if      (mEmailAppPackageNames.contains(packageName)) intent = getEmailIntent(activityInfo);
    	    else if (mSMSAppPackageNames.contains(packageName))   intent = getSMSIntent(activityInfo);
    	    else                                                  intent = getTargetIntent(activityInfo);
    	    
    	    if (intent != null) mContext.startActivity(intent);
    	    
    	    dismiss();
        }
    }
}

/*
 * Builds and controls the view tree for the SDK's web content: a black root holding a content
 * layout, with a web view at the bottom and a loading screen drawn over it. createContentView must
 * run first, because it creates the web view, the loading screen and the content layout that the
 * other public methods use. The loading screen shows a centred image and a corner indicator. The
 * image comes from a cached file chosen by orientation and is scaled to fit 90% of the display; if
 * there is none, the app icon is used. The indicator is a spinner bitmap decoded from an embedded
 * string plus a percentage label. Callers then rotate the spinner, update the label, toggle the
 * screen's visibility, resize the content, and free or clean up the web view.
 */
package com.solvefen.lib.propeller;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/*
 * This controller is responsible for creating the resources for the SDK and any of its Views
 */
class PropellerSDKResources
{
    /**
     * Encoded spinner image; PropellerSDKUtil.getBitmapFromBase64String turns it into the bitmap
     * shown beside the percentage label.
     */
    private static final String LOADING_IMAGE_ANIMATION = "iVBORw0KGgoAAAANSUhEUgAAADwAAABBCAYAAACNQMdtAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyhpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNi1jMDE0IDc5LjE1Njc5NywgMjAxNC8wOC8yMC0wOTo1MzowMiAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIDIwMTQgKE1hY2ludG9zaCkiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6ODRFMDJEODM1Q0QyMTFFNDg0MkZFMTBEODJFQjk0MkEiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6ODRFMDJEODQ1Q0QyMTFFNDg0MkZFMTBEODJFQjk0MkEiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDo4NEUwMkQ4MTVDRDIxMUU0ODQyRkUxMEQ4MkVCOTQyQSIgc3RSZWY6ZG9jdW1lbnRJRD0ieG1wLmRpZDo4NEUwMkQ4MjVDRDIxMUU0ODQyRkUxMEQ4MkVCOTQyQSIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/PpjyuK4AAAlSSURBVHja3JtLjBxXFYarq6rn4elp24lnxmTsGCdAHPMKCkiAeAgSQEkUQCCQEAhYJUoE7FjBhg2bILLKCiEhNmTDQ7DgsUABK5AHCgZLTuw8sBMnJhl7PDPunu7p6qrKvfJ35KOrutXdM9UjZ650NN3T1VX3v+ec//z3VHUtz/Ngm0bN2F5jTd63jF0ItnnUthGwgG4YWzA2b2za2GvGzhtb2YmA3XHY2LsAftbYq8be2MmA7YiNHQF4F9CneL0jAcu40dgtxiaNXTb27Di8fS0BDsjt95HrdryIVTbC4Noarxs7Ycx6YYMwP7KTAdvxf2MvQWRrxm6qEvS1CFhC+aKxKUC/HduxgO04bSwivNeN3Wrs+p0MeJWctl7uk9PvMVZXImZHAZZ8jgHXJa/foer3oZ0GeA2gIaDbxhaNzRhL0OZ3XCuA30Y4bmV00NgTvE/J6xt5f9zYDcY+N4qsq2IsEl423PZDME8a+0UF524hSCRvO2w8XsDLx4x9nXw/Pk7ANjo+Zex21NEe/mel4Tljv6pIDyfO+5SQ3ov0PGPsJF62RPe/qgFbQF8w9lGUkGXQZbZ4PSbyYy5exdigNOlh3+9TWvssdfrjeHq9KsD2hN8wdjPC4GWHUK4z9g92O1WNHl6tKeD2/S51zBILPGvsw8b+ulXAlnweNHYnq3caoEJ6bSZjJ/LbismvX+DhPpFWJ+RXiIQezjjBImyKpS1hPGzsHvaqSzCl9mwPFfQEx4xb72cAbqg876nj37/ZsmQp/yHKwHNcSIDW8HaiysaTYyhvdc88Q6W6+mpudi99kPQaCbD17E+M7YYJY+d7XcIoAvC5qveuiiQjJ6zldaTe5wr8LkJ7JMA/AOw5B2wEUK2A7OevsLpVjwlf80LNP+Z1rmr1vlEAf4c96NkCsAnAQnXRDNYex5gqIK1ApZWE/QTzkFK212FyL+DbjH1elRz3AmvObqVGGI2jzRohaHoDjmuwMKlDarODAFtvPkBNS5wtWAzYDifLVW3sBePpMu5h0n0PU4vn59Wc5LMJvl8K+Iu0VC4UeDcFcOwsRO4wddVNvXyAKJHjiqKgWQbYhsRdyLVagedb5IbOqZCF6BWFTwW5u98TOTK/ZfbIh9ADRbXaC/hjxg5ASDXn5H28W1dsKN7t4+HZzXYhPOMg10s9ZNvhs1s5LhtGSWrAd+LFoi+ts9J1pw7KSlrAc+yBqxhNNgPrnkWsE4kztH3WPMflPsD25Idh2lrBlzqeE+iCb8PnaAVga4DIPN6VcQkJuauExRMf4HcjMpKCsiAiw7fREEZsMYG5LermD1FmOh6v1SDVwzQcVkqkZ6fMw0nBBURC9gGfAlAXfSlPGXb3FhTVBxEMrRI+EBV1VM0n8ITz5SLA0yT+qsd7PXXxDPChE97S6ViBbEYFfQP72N0FpBmoBZV2z83MK/EsTMjnq0WENE+B3ii4SFpw0gRwNWdhpjmf3T5+gNePl0hOEQaLpEFCaSkC0GWBD7NzW1YLH5QAbhcBnoH1uh7AmZpEyMQEdKo6EBPUzjY5dpTJnWRjkXA90b0NCCdTDQRX0PT4vMm55ljQzoDmxSQtp3Wnrvdiz/YrcPKyVpBHsdpAyPEzXCTHC5No80N4ep1IkoXUulwYXyRjTG2/njCe5pztAWBzwC05Zcye4+UYsJGHDVO1sQ4cddVm5UMlQBr8v81FNvBsk8/WsRZ/NenIzmsCoDN8J+aYFRYoGqIT26GNK0PEydlYedEHOPewt+RcqEBn5GVXLVSu0mUKEPN8vwhwXVWERG3q15zq4PPuLD23FafU/V5WI1FdQZ+oKCMG+W5dNdd2E8ITBc23vgMwKsjbQDUWNmDbfIiWVMz5/63+92XmsaSLc3+TOjhU4bahwm83nuwN8IaoqdTxtvBDm3MPAzajhp9S3rXc8Uljj+kJL3mIYJgF0DuSC3hCRMoCLJyMICmFUzpIx8tOK6ds8RoAlUaiXfT7gitPEzyrAdtJPs8Bm2njhgCTlu0ylgC6oZg+dCxSLd8suHrzbI3vR0MsfE462TkcUzu3b8EnjxVtnyzgOxyCytVk8pILi5aOVHlpw8JTlJMUZo6cTmOmOCRVfBCNmFa2Jft32lK2jH2TvfRpmvKFgNsFe92oQEYWAa4r8RKr88rdgFhJz0R1TTKnXzYKUMnrBTz7H2PvNPYlzm+v+083pWRiJ7ljMK8SPlfCIhsQWjW8ueFJiUw12tZY3IRF2gxZ5qp8/Zl++GeNfUTtsiyep4KSCR0j5jPHw/EAD4u0nC7pUARqE3IdC9tU2rxfsutxgaZqU3OGyLnf2CcgOimNfyj0jHoSz4J9hC90VQQsQ2zxEDWwNeSxkarjHSKjX8LoEm3C4lPqf4tKwUXkrr2h93QwoOdjQ/lvxr5CTkfqmGgAcYmXZwCQDMhHIaiI6iD1WKRo7lwvVJsOzfL6BkCNbebjPrCuh6V2PcLJ1qD6M3htAQ+GQ+jYSyMSUOCQVu7RAz4ZnAP2v8YeHUTpelhgPwNcSJjNQmrSey7LZ7mRNb0J9ZYr6anLVF9Z5gn1A8OA9QkLG9Z/Yf/Zheqtivo1qxgMQWCzeDsNxjek6TDHnB8d5ku+8PxpcOVG2kFC1D688gz5cWAAkBSwTed2SFVD8nsO8vqNsT+OolJ87c0foWUnVZP+53QSFkpAS+N+GtBpxV6dgYlfIv2eGXW34xv2xxffh71teH+N/z9MqC8M4elmcPWpua16tEFKWSb/nbFfBlceTRyNGYd4It6KhB8a+0xw5WbbKVb4u2zHzpcwsii1VRi+PuL8YtVVkd9CPFXUb64SsITpQ6ikB/GwFSrfw/vnSuq01MwVQE+oGqrLjjw6Eat7ReuE7gto5a3f1hjxNw9fBdwTatPwbXrKS0wwLKmxLSJij5KWqVJ3q5xjheu8EVT8ZMFmfuQxSU7qmvhpY/dCVK97NhvS1XyR/lKXlEh53QrG84zIlgGX3T2wz3Ldjka+WKCUanj2OUCfD7Z5jONnPLfRTLgluPocZs/Zme0jV21q/CkY86/Rxg1Yhm2N2ruJR4Kr94xaSg/HsP1FCOnpYDzPeW0bYBlWrb0X4IuoI3n8aQPPN3l9gtJznA3IWxKwC34/pWwWoHshu0le27+vUIr+xcal+1YFXDQaANePHUWq8XepSnn6pgADAAYw98JcdZFWAAAAAElFTkSuQmCC";
    /**
     * Fraction of each display dimension the loading-screen image may fill, so a 1000x1600 display
     * gives a 900x1440 canvas.
     */
    private static final float LOADING_SCREEN_IMAGE_CANVAS_RATIO = 0.9f;
    /**
     * Margin, spinner size and text size below are in dips and are converted to pixels with the
     * current display metrics.
     */
    private static final float LOADING_SCREEN_LOADING_ELEMENT_MARGIN_SIZE = 5;
    private static final float LOADING_SCREEN_LOADING_IMAGE_VIEW_HEIGHT = 15;
    private static final float LOADING_SCREEN_LOADING_IMAGE_VIEW_WIDTH = 15;
    private static final float LOADING_SCREEN_LOADING_TEXT_SIZE = 15;
    /**
     * White at alpha 160 of 255, so the percentage label is partly see-through over the
     * loading-screen background.
     */
    private static final int LOADING_SCREEN_LOADING_TEXT_COLOR = Color.argb(160, 255, 255 ,255);

    /**
     * Set by createContentView; updateResourceViews changes this layout's size to scale the web
     * view and loading screen together.
     */
    private ViewGroup mContentLayout;
    /**
     * Spinner view size in pixels, kept after layout so the rotation methods can pivot around the
     * view's centre.
     */
    private float mLoadingImageHeight;
    private float mLoadingImageWidth;
    private ImageView mLoadingScreenImageView;
    private ViewGroup mLoadingScreenLayout;
    private ImageView mLoadingScreenLoadingImageView;
    private TextView mLoadingScreenLoadingTextView;
    /**
     * Null until createContentView runs and again after cleanUpWebView.
     */
    private PropellerSDKWebView mWebView;

    /**
     * Builds a full-size RelativeLayout with the configured loading colour, a centred image, and a
     * spinner-plus-label row in the bottom-right corner; it also stores the spinner and label
     * views in fields for later updates.
     */
    private ViewGroup createLoadingScreenLayout( Context context, PropellerSDKOrientation orientation ) {
        RelativeLayout.LayoutParams layoutParams;

        // the background
        RelativeLayout loadingScreenLayout;
        loadingScreenLayout = new RelativeLayout( context );
        loadingScreenLayout.setLayoutParams( new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ));
        loadingScreenLayout.setBackgroundColor( Color.parseColor( (String)PropellerSDKDynamicData.COLOR_LOADING_SCREEN.value( context ) ));

        // the loading image
        Bitmap loadingImage = getLoadingScreenImage( context, orientation );
        // No cached image for this orientation, or it failed to decode or scale, so the app's
        // launcher icon is used instead.
        if( loadingImage == null ) {
            loadingImage = BitmapFactory.decodeResource(context.getResources(), PropellerSDKUtil.getApplicationIconResId( context ));
        }
        // The view is sized exactly to the bitmap, and CENTER scale type draws it unscaled, so any
        // fitting must already be done by getLoadingScreenImage.
        layoutParams = new RelativeLayout.LayoutParams( loadingImage.getWidth(), loadingImage.getHeight() );
        layoutParams.addRule( RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE );
        mLoadingScreenImageView = new ImageView( context );
        mLoadingScreenImageView.setLayoutParams( layoutParams );
        mLoadingScreenImageView.setImageBitmap(loadingImage);
        mLoadingScreenImageView.setScaleType( ImageView.ScaleType.CENTER );
        loadingScreenLayout.addView( mLoadingScreenImageView );

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // loading margin size
        int loadingIndicatorMarginSize = Math.round(PropellerSDKUtil.dipsToPx(
                metrics,
                LOADING_SCREEN_LOADING_ELEMENT_MARGIN_SIZE
        ));

        // the loading text view
        float loadingTextSize = PropellerSDKUtil.dipsToPx(metrics, LOADING_SCREEN_LOADING_TEXT_SIZE);
        // TextView.setTextSize(float) takes scaled-pixel units, so the pixel value is converted
        // back before it is set.
        loadingTextSize = PropellerSDKUtil.pxToSp(metrics, loadingTextSize);

        mLoadingScreenLoadingTextView = new TextView( context );
        // Starts at 0%; callers get this view through getLoadingTextView to show progress.
        mLoadingScreenLoadingTextView.setText("0%");
        mLoadingScreenLoadingTextView.setTextSize( loadingTextSize );
        mLoadingScreenLoadingTextView.setTypeface(null, Typeface.BOLD);
        mLoadingScreenLoadingTextView.setTextColor( LOADING_SCREEN_LOADING_TEXT_COLOR );

        mLoadingImageWidth = PropellerSDKUtil.dipsToPx( metrics, LOADING_SCREEN_LOADING_IMAGE_VIEW_WIDTH );
        mLoadingImageHeight = PropellerSDKUtil.dipsToPx( metrics, LOADING_SCREEN_LOADING_IMAGE_VIEW_HEIGHT );

        // the loading image view
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                Math.round(mLoadingImageWidth),
                Math.round(mLoadingImageHeight),
                0.0f
        );
        // Puts the margin between the spinner and the label that follows it in the horizontal row.
        linearLayoutParams.rightMargin = loadingIndicatorMarginSize;

        Bitmap bitmap = PropellerSDKUtil.getBitmapFromBase64String( LOADING_IMAGE_ANIMATION );
        mLoadingScreenLoadingImageView = new ImageView( context );
        mLoadingScreenLoadingImageView.setImageBitmap( bitmap );
        // CENTER_INSIDE shrinks the spinner to the 15dp box; rotateImageView later swaps this for
        // MATRIX on older platforms.
        mLoadingScreenLoadingImageView.setScaleType( ImageView.ScaleType.CENTER_INSIDE );
        mLoadingScreenLoadingImageView.setLayoutParams( linearLayoutParams );

        layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );

        // Anchors the spinner-and-label row to the bottom-right corner, inset by the same margin
        // on both sides.
        layoutParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE );
        layoutParams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE );
        layoutParams.rightMargin = loadingIndicatorMarginSize;
        layoutParams.bottomMargin = loadingIndicatorMarginSize;

        LinearLayout linearLayout = new LinearLayout( context );
        linearLayout.setGravity( Gravity.CENTER_VERTICAL );
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.addView(mLoadingScreenLoadingImageView);
        linearLayout.addView(mLoadingScreenLoadingTextView);
        linearLayout.setLayoutParams(layoutParams);

        loadingScreenLayout.addView(linearLayout);

        return loadingScreenLayout;
    }

    /**
     * Makes a full-size web view with multi-touch turned off and the same background colour as the
     * loading screen, so the colour stays the same when the loading screen is hidden.
     */
    private PropellerSDKWebView createWebView( Context context ) {
        PropellerSDKWebView webView = new PropellerSDKWebView( context );
        webView.setLayoutParams( new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT ));

        webView.enableMultiTouch( false );
        webView.setBackgroundColor( Color.parseColor( (String)PropellerSDKDynamicData.COLOR_LOADING_SCREEN.value( context ) ));

        return webView;
    }

    /**
     * Works out the canvas as 90% of the display size, rounded, and passes it on; for example
     * 1080x1920 gives 972x1728.
     */
    private Bitmap getLoadingScreenImage( Context context, PropellerSDKOrientation orientation ) {
        Point displaySize = PropellerSDKUtil.getDisplaySize( context );
        int width = displaySize.x;
        int height = displaySize.y;
        int canvasWidth = Math.round( width * LOADING_SCREEN_IMAGE_CANVAS_RATIO );
        int canvasHeight = Math.round( height * LOADING_SCREEN_IMAGE_CANVAS_RATIO );
        return getLoadingScreenImage( context, orientation, canvasWidth, canvasHeight );
    }

    /**
     * Maps the orientation's category to the matching cached-image key and looks up the file name.
     * A null category leaves the name null, so the result is null. Any category other than
     * landscape or portrait, or missing cached data, returns null at once.
     */
    private Bitmap getLoadingScreenImage( Context context, PropellerSDKOrientation orientation, int canvasWidth, int canvasHeight ) {
        String fileName = null;
        if( (orientation = orientation.category( context )) != null ) {
            PropellerSDKDynamicData dynamicData;
            switch( orientation ) {
                case LANDSCAPE:
                    dynamicData = PropellerSDKDynamicData.LANDSCAPE_LOADING_SCREEN;
                    break;
                case PORTRAIT:
                    dynamicData = PropellerSDKDynamicData.PORTRAIT_LOADING_SCREEN;
                    break;
                default:
                    return null;
            }
            Bundle data = PropellerSDKStorage.loadCachedImageData( context );
            if( data == null ) {
                return null;
            }
            fileName = data.getString( dynamicData.key() );
        }
        return getLoadingScreenImage( context, fileName, canvasWidth, canvasHeight );
    }

    /**
     * Decodes the file and scales it to fit the canvas while keeping its aspect ratio. Returns
     * null for a null name, a failed decode or a failed scale, and the caller then falls back to
     * the icon.
     */
    private Bitmap getLoadingScreenImage( Context context, String fileName, int canvasWidth, int canvasHeight ) {
        Bitmap bitmap;

        if( fileName == null ) {
            bitmap = null;
        }
        else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image dimensions, without allocating pixels, so the
            // sample size can be picked before the full decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile( fileName, options );
            // scale factor that fits the image inside the canvas
            float s = Math.max( (float)options.outWidth/canvasWidth, (float)options.outHeight/canvasHeight );
            // Subsampling during decode saves memory on large images; s of 2.22 rounds to 2, and
            // values under 1 are clamped to 1, meaning no subsampling.
            int sampleSize = Math.max( Math.round( s ), 1 );
            // The final size is the full size divided by s; in the example 2000/2.22 and 1000/2.22
            // give 900x450.
            int targetWidth = Math.round( options.outWidth/s );
            int targetHeight = Math.round( options.outHeight/s );
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            bitmap = BitmapFactory.decodeFile( fileName, decodeOptions );
            // The subsampled decode is usually not exactly the target size (1000x500 in the
            // example), so it is resized with filtering.
            if( bitmap != null && ( bitmap.getWidth() != targetWidth || bitmap.getHeight() != targetHeight ) ) {
                Bitmap result = null;
                try {
                    result = Bitmap.createScaledBitmap( bitmap, targetWidth, targetHeight, true );
                }
                catch( Exception e ) {
                    PropellerSDKUtil.log( PropellerSDKUtil.LogLevel.WARN, e, "Problem creating loading screen image bitmap" );
                }
                // The intermediate bitmap is recycled whether or not scaling worked; on failure
                // the result stays null, so this method returns null.
                bitmap.recycle();
                bitmap = result;
            }
        }
        return bitmap;
    }

    /**
     * Rotation for platforms before Honeycomb: the spinner is drawn through an image matrix
     * rotated about the view's centre. The scale type must be MATRIX or the view ignores the
     * matrix. Each call builds a fresh matrix, so the angle is absolute, not added to the previous
     * one.
     */
    private void rotateImageView( float angle ) {
        Matrix matrix;
        float centerX;
        float centerY;

        matrix = new Matrix();
        mLoadingScreenLoadingImageView.setScaleType( ImageView.ScaleType.MATRIX );
        centerX = mLoadingImageWidth / 2;
        centerY = mLoadingImageHeight / 2;
        matrix.postRotate( angle, centerX, centerY );
        mLoadingScreenLoadingImageView.setImageMatrix( matrix );
    }

    /**
     * On Honeycomb and later the whole view is rotated; the pivot is set to the view's centre so
     * the spinner turns in place instead of swinging around its top-left corner.
     */
    @TargetApi( Build.VERSION_CODES.HONEYCOMB )
    private void rotateImageView11( float angle ) {
        mLoadingScreenLoadingImageView.setPivotX( mLoadingImageWidth/2 );
        mLoadingScreenLoadingImageView.setPivotY( mLoadingImageHeight/2 );

        mLoadingScreenLoadingImageView.setRotation( angle );
    }

    /**
     * Lets the web view release its resources and drops the reference, so getWebView returns null
     * afterwards and freeWebView does nothing until createContentView runs again. System.gc only
     * asks the runtime to collect.
     */
    public void cleanUpWebView() {
        if( mWebView != null ) {
            mWebView.cleanUp();
            mWebView = null;
            System.gc();
        }
    }

    /**
     * Creates the web view and loading screen and stores them in fields before nesting them in the
     * content layout and the black root view. This must run before the show, hide, rotate and
     * resize methods, which use those fields without null checks.
     */
    public View createContentView(
            Context context,
            PropellerSDKOrientation orientation ) {

        RelativeLayout contentView;
        RelativeLayout.LayoutParams relativeLayoutParams;

        mWebView = createWebView( context );
        mLoadingScreenLayout = createLoadingScreenLayout( context, orientation );

        relativeLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
        relativeLayoutParams.addRule( RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE );

        mContentLayout = new RelativeLayout( context );
        mContentLayout.setLayoutParams( relativeLayoutParams );
        // Children added later are drawn on top, so adding the loading screen after the web view
        // puts it over the page until hideLoadingScreen is called.
        mContentLayout.addView( mWebView );
        mContentLayout.addView( mLoadingScreenLayout );

        contentView = new RelativeLayout( context );
        contentView.setBackgroundColor( Color.BLACK );
        contentView.setLayoutParams(
                new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ));
        contentView.addView( mContentLayout );

        return contentView;
    }

    /**
     * Unlike cleanUpWebView, this keeps the reference, so the same web view is still returned by
     * getWebView.
     */
    public void freeWebView() {
        if( mWebView != null ) {
            mWebView.free();
        }
    }

    public ImageView getLoadingImageView() {
        return mLoadingScreenLoadingImageView;
    }

    public TextView getLoadingTextView() {
        return mLoadingScreenLoadingTextView;
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * The visibility checks here and in showLoadingScreen skip calls that would not change
     * anything; GONE also takes the loading screen out of layout.
     */
    public void hideLoadingScreen() {
        if( mLoadingScreenLayout.getVisibility() != View.GONE ) {
            mLoadingScreenLayout.setVisibility( View.GONE );
        }
    }

    /**
     * Chooses the rotation method by platform level, because View.setRotation only exists from
     * Honeycomb on.
     */
    public void rotateLoadingImageView( float angle ) {
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ) {
            rotateImageView( angle );
        }
        else {
            rotateImageView11( angle );
        }
    }

    public void showLoadingScreen() {
        if( mLoadingScreenLayout.getVisibility() != View.VISIBLE ) {
            mLoadingScreenLayout.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Sets the content layout to the given size times scale, rounded; for example 400x300 at scale
     * 1.5 becomes 600x450. The context is not used, and the method returns true in every case.
     */
    public boolean updateResourceViews(
            Context context,
            int width,
            int height,
            float scale )
    {
        ViewGroup.LayoutParams layoutParams = mContentLayout.getLayoutParams();
        layoutParams.width = Math.round( width * scale );
        layoutParams.height = Math.round( height * scale );
        return true;
    }
}

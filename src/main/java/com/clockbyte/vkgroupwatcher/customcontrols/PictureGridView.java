/*
 * Lays out 1 to 10 ImageViews in a fixed collage and reports a preferred pixel width for each, so
 * callers can load pictures at a suitable size. initialize(n) first builds the container structure
 * with setRows and then adds n images. getRow places each image and getImageLayoutParams sizes it,
 * both according to its 1-based position and n. One or two images sit side by side, and three or
 * four use a wide left column with a narrow right column. Five or more use a top row of two images
 * over a bottom row that shares out the rest. cleanUp resets everything so the next initialize
 * rebuilds.
 */
package com.clockbyte.vkgroupwatcher.customcontrols;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PictureGridView extends FrameLayout {

    /**
     * Upper bound checked by initialize; the lower bound is 1.
     */
    private static final int imgMaxCnt = 10;
    /**
     * 2dp converted to pixels and truncated; at density 2.75 that is 5.5, which gives 5 px.
     */
    final int imgMargin = (int)(2 * getResources().getDisplayMetrics().density);
    private LinearLayout mainContainer;
    /**
     * The two inner containers: columns for 3-4 images, rows for 5 or more, and empty for 1-2.
     * getRow indexes into it.
     */
    private List<LinearLayout> rows;
    /**
     * ImageViews in position order; index plus one is the image id that the layout and size
     * methods take.
     */
    private List<ImageView> children;
    /**
     * Display width in pixels, read once at construction. It serves as the max image height and as
     * the base of getImagePreferredSize.
     */
    private int screenWidth = getResources().getDisplayMetrics().widthPixels;
    /**
     * 0 means not initialized; otherwise it is the count the current layout was built for.
     */
    private int imagesCnt = 0;

    public List<ImageView> getChildren() {
        return children;
    }

    public PictureGridView(Context context) {
        super(context);
        init(context);
    }

    public PictureGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    private void init(Context context){
        mainContainer = new LinearLayout(context);

        rows = new ArrayList<>();
        children = new ArrayList<>();

        addView(mainContainer);
        mainContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    public void initialize(int imagesCnt){
        // The same count keeps the existing views. Because imagesCnt starts at 0, initialize(0) on
        // a fresh or cleaned grid returns here without reaching the range check.
        if(this.imagesCnt == imagesCnt) return;

        if(imagesCnt<1 || imagesCnt > imgMaxCnt)
            throw new IllegalArgumentException(String.format(Locale.getDefault(), "imagesCnt should be in 1..%d range", imgMaxCnt));

        this.imagesCnt = imagesCnt;
        // Containers must exist before images are added, because addImageView finds them through
        // getRow.
        setRows();

        // Clearing makes the ids derived from children.size() restart at 1.
        children.clear();
        for(int i=0; i<imagesCnt; i++) {
            addImageView();
        }

    }

    /**
     * Removes the previous containers and images, then builds the structure for imagesCnt. For 1-2
     * images no inner containers are made, and images go straight into the horizontal main
     * container.
     */
    private void setRows(){
        mainContainer.removeAllViews();
        rows.clear();

        LinearLayout row1;
        LinearLayout row2;

        switch (imagesCnt) {
            case 1:
            case 2:
                mainContainer.setOrientation(LinearLayout.HORIZONTAL);
                break;

            case 3:
            case 4:
                mainContainer.setOrientation(LinearLayout.HORIZONTAL);

                // The left column takes 0.6 of the width for 3 images or 0.7 for 4, and the right
                // column gets the rest.
                row1 = createColumn(1);
                mainContainer.addView(row1);
                rows.add(row1);

                row2 = createColumn(2);
                mainContainer.addView(row2);
                rows.add(row2);
                break;

            default:
                mainContainer.setOrientation(LinearLayout.VERTICAL);

                // The top row takes 0.55 of the height and the bottom row 0.45.
                row1 = createRow(1);
                mainContainer.addView(row1);
                rows.add(row1);

                row2 = createRow(2);
                mainContainer.addView(row2);
                rows.add(row2);
                break;
        }

    }

    private void addImageView()
    {
        // 1-based id; e.g. the third image added gets id 3.
        int id = children.size() + 1;

        LinearLayout parentRow = getRow(id);

        ImageView img = new ImageView(getContext());
        img.setLayoutParams(getImageLayoutParams(id, img));
        children.add(img);

        parentRow.addView(img);
    }


    private LinearLayout.LayoutParams getImageLayoutParams(int imgId, ImageView image)
    {
        image.setMaxHeight(screenWidth);

        LinearLayout.LayoutParams rv = null;

        // Width or height comes from the weight within the container, and imgMargin gaps go on the
        // sides that face neighbours. E.g. with 6 images, image 4 is in the bottom row with weight
        // 1/(6-2)=0.25 and margins on the left, top and right.
        switch (imgId) {
            case 1:
                if (imagesCnt == 1) {
                    rv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rv.setMargins(0, 0, 0, 0);
                } else if (imagesCnt == 2 || imagesCnt >= 5) {
                    rv = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);

                    if (imagesCnt == 2) rv.setMargins(0, 0, imgMargin, 0);
                    else rv.setMargins(0, 0, imgMargin, imgMargin);

                } else {
                    rv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    rv.setMargins(0, 0, imgMargin, 0);
                }
                break;
            case 2:
                if (imagesCnt == 2) {
                    rv = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
                    rv.setMargins(imgMargin, 0, 0, 0);
                } else if (imagesCnt == 3) {
                    rv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f);
                    rv.setMargins(imgMargin, 0, 0, imgMargin);

                } else if(imagesCnt == 4){
                    // The three images stacked in the right column each take about a third of its
                    // height.
                    rv = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.33f);
                    rv.setMargins(imgMargin, 0, 0, imgMargin);
                }
                else if (imagesCnt >= 5) {
                    rv = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
                    rv.setMargins(imgMargin, 0, 0, imgMargin);
                }
                break;
            case 3:
                if (imagesCnt == 3) {
                    rv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f);
                    rv.setMargins(imgMargin, imgMargin, 0, 0);
                } else if (imagesCnt == 4){
                    rv = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.33f);
                    rv.setMargins(imgMargin, imgMargin, 0, imgMargin);
                }
                else if (imagesCnt >= 5) {
                    // Bottom-row images split the row evenly among n-2 of them, e.g. 1/3 each for
                    // 5 images.
                    rv = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f / (imagesCnt - 2));
                    rv.setMargins(0, imgMargin, imgMargin, 0);
                }
                break;
            case 4:
                if (imagesCnt == 4){
                    rv = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.33f);
                    rv.setMargins(imgMargin, imgMargin, 0, 0);
                }
                else if (imagesCnt >= 5) {
                    rv = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f / (imagesCnt - 2));
                    rv.setMargins(imgMargin, imgMargin, imgMargin, 0);
                }
                break;
            default:
                rv = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f / (imagesCnt - 2));
                // The last image has no right margin, so the row ends flush.
                if(imgId == imagesCnt)
                    rv.setMargins(imgMargin, imgMargin, 0, 0);
                else
                    rv.setMargins(imgMargin, imgMargin, imgMargin, 0);
                break;
        }

        return rv;
    }

    /**
     * Picks the container for a 1-based id. For 1-2 images it is the main container; otherwise
     * image 1, and image 2 when there are 5 or more, go in the first inner container and the rest
     * in the second. E.g. with 3 images, image 1 goes in the left column and images 2 and 3 in the
     * right.
     */
    private LinearLayout getRow(int imageId)
    {
        LinearLayout rv;

        switch (imageId) {
            case 1:
                if (imagesCnt == 1 || imagesCnt == 2)
                    rv = mainContainer;
                else
                    rv = rows.get(0);
                break;
            case 2:
                if (imagesCnt == 2)
                    rv = mainContainer;
                else if (imagesCnt >= 5)
                    rv = rows.get(0);
                else
                    rv = rows.get(1);
                break;
            default:
                rv = rows.get(1);
                break;
        }

        return rv;
    }

    private LinearLayout createColumn(int colNumb){
        LinearLayout rv = new LinearLayout(getContext());
        rv.setLayoutParams(getColumnLayoutParams(colNumb));
        rv.setOrientation(LinearLayout.VERTICAL);
        return rv;
    }

    private LinearLayout.LayoutParams getColumnLayoutParams(int colNumb){
        LinearLayout.LayoutParams rv = null;
        // Only 3 or 4 images use columns; other counts return null.
        if(imagesCnt == 1 || imagesCnt == 2 || imagesCnt >= 5) return null;

        if(imagesCnt == 3)
            rv = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, colNumb==1?0.6f:0.4f);
        else if(imagesCnt==4)
            rv = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, colNumb==1?0.7f:0.3f);

        return rv;
    }

    private LinearLayout createRow(int rowNumb){
        LinearLayout rv = new LinearLayout(getContext());
        rv.setLayoutParams(getRowLayoutParams(rowNumb));
        rv.setOrientation(LinearLayout.HORIZONTAL);
        return rv;
    }

    private LinearLayout.LayoutParams getRowLayoutParams(int rowNumb){
        LinearLayout.LayoutParams rv = null;

        // Rows are only built for 5 or more images.
        if(imagesCnt<5)
            return null;

        rv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, rowNumb==1?0.55f:0.45f);

        return rv;
    }

    /**
     * Estimates an image's on-screen width in pixels from the same fractions the layout uses,
     * ignoring margins. E.g. with screenWidth 1080 and 4 images, image 1 gives 756 and images 2-4
     * give 324; with 7 images, images 3-7 give 1080/5 = 216.
     */
    public int getImagePreferredSize(int imgId){
        int rv = screenWidth;

        switch (imgId){
            case 1:
                if(imagesCnt==1) rv = screenWidth;
                else if(imagesCnt==2) rv = screenWidth/2;
                else if(imagesCnt==3) rv = (int)(screenWidth * 0.6f);
                else if(imagesCnt==4) rv = (int)(screenWidth * 0.7f);
                else rv = screenWidth/2;
                break;
            case 2:
                if(imagesCnt==2) rv = screenWidth/2;
                else if(imagesCnt==3) rv = (int)(screenWidth * 0.4f);
                else if(imagesCnt==4) rv = (int)(screenWidth * 0.3f);
                else rv = screenWidth/2;
                break;
            case 3:
                if(imagesCnt==3) rv = (int)(screenWidth * 0.4f);
                else if(imagesCnt==4) rv = (int)(screenWidth * 0.3f);
                else rv = screenWidth/(imagesCnt-2);
                break;
            case 4:
                if(imagesCnt==4) rv = (int)(screenWidth * 0.3f);
                else rv = screenWidth/(imagesCnt-2);
                break;
            // Ids above 4 only occur with 5 or more images, all in the bottom row.
            default:
                rv = screenWidth/(imagesCnt-2);
                break;
        }

        return rv;
    }

    /**
     * Resetting imagesCnt to 0 makes the next initialize rebuild even for the same count. The
     * ImageViews are detached from their containers.
     */
    public void cleanUp(){
        imagesCnt = 0;

        children.clear();
        for(LinearLayout row:rows) row.removeAllViews();
        rows.clear();
        mainContainer.removeAllViews();
    }

}

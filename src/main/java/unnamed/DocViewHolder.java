/*
 * Shows a news item's image in a two-column grid cell and opens the slide viewer on tap. The
 * constructor binds the image view and computes the shared cell width once per process. bind then
 * sizes the image to that width from the item's ImageInfo, and onClick hands the bound list and
 * position to SlideViewActivity.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.wellatro.lastmile.R;
import com.wellatro.lastmile.image.YdNetworkImageView;
import com.wellatro.lastmile.ui.content.SlideViewActivity;

public class DocViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    
    private static final String TAG = DocViewHolder.class.getSimpleName();
    
    /**
     * Shared by all holders; -1 means not yet computed.
     */
    private static int cellWidth = -1;

    private NewsItem doc;
    private NewsListBase source;
    private int position;
    private YdNetworkImageView image;
        
    public DocViewHolder(View view) {
        super(view);
        bindViews();
        if (cellWidth == -1) {
            computeCellWidth(view.getContext());
        }
    }
    
    /**
     * Half the screen width minus two cell paddings and one side padding; e.g. a width of 1080
     * with paddings 8 and 12 gives 540 - 16 - 12 = 512.
     */
    private static void computeCellWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();
        }
        cellWidth = (int) (width/2 
                - 2 * context.getResources().getDimension(R.dimen.staggeredview_cell_padding) 
                - context.getResources().getDimension(R.dimen.staggeredview_side_padding));
    }
        
    private void bindViews() {
        image = (YdNetworkImageView) itemView.findViewById(R.id.img);
        image.setDisposeImageOnDetach(false);
        image.setImageFlag(true);
        itemView.setOnClickListener(this);
    }

    public void bind(NewsItem doc, NewsListBase source, int position) {
        this.doc = doc;
        this.source = source;
        this.position = position;
        
        ImageInfo extra = (ImageInfo) doc.extra;
        // Without an ImageInfo, the view keeps the visibility and size left by its previous
        // binding.
        if (extra != null) {
            if (TextUtils.isEmpty(extra.url)) {
                image.setVisibility(View.GONE);
            } else {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) image.getLayoutParams();
                // Height keeps the image's aspect ratio at the cell width; e.g. 400 x 300 at width
                // 512 gives 512 * 300 / 400 = 384. A zero image width falls back to wrap content.
                lp.height = extra.imageWidth > 0
                        ? cellWidth * extra.imageHeight / extra.imageWidth
                        : FrameLayout.LayoutParams.WRAP_CONTENT;
                lp.width = cellWidth;
                image.setLayoutParams(lp);
                image.setVisibility(View.VISIBLE);
                image.setImageUrl(extra.url, 7, false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The source list is stored on the shared AccountManager before the activity starts, and
        // the item's position is passed along.
        AccountManager.getInstance().slideNewsList = source;
        SlideViewActivity.startForResult((Activity)itemView.getContext(), true, position);
    }

}

/*
 * Holds a menu row and fills its title, icon and divider colour from a MenuItem in bind.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellatro.lastmile.R;

public class MenuItemViewHolder extends RecyclerView.ViewHolder {
    public TextView titleText;
    public ImageView iconView;
    public View dividerView;

    public MenuItemViewHolder(View view) {
        super(view);

        this.titleText = (TextView) view.findViewById(R.id.title);
        this.iconView = (ImageView) view.findViewById(R.id.icon);
        this.dividerView = view.findViewById(R.id.divide_line);
    }

    public void bind(MenuItem item) {
        titleText.setText(item.title);
        iconView.setImageResource(item.iconRes);
        // dividerColor is a colour resource id, resolved through the view's resources and not used
        // as a raw colour.
        dividerView.setBackgroundColor(dividerView.getResources().getColor(item.dividerColor));
    }
}

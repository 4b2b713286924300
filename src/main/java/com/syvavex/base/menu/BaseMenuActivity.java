/*
 * Builds a popup grid of icon-and-label buttons lazily on the first showMenu and reuses it
 * afterwards. ButtonMenu and MenuButton work on that grid, so they are usable only from
 * onCreateMenu onward. A tap dismisses the popup and then reports the button id.
 */
package com.syvavex.base.menu;

import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.syvavex.base.BaseActivity;

/**
 * A screen with a menu of icon buttons in getMenuColumnsCount() columns, shown over
 * getLayoutRootElement(). Subclasses add buttons in onCreateMenu (once), adjust them in onUpdateMenu
 * (before each showing) and get the taps in onMenuItemClick.
 */
public abstract class BaseMenuActivity extends BaseActivity implements OnMenuItemClickListener {
	/**
	 * Each of its calls reaches grid, which is null until the first showMenu.
	 */
	protected final ButtonMenu menu = new ButtonMenu();
	private GridLayout grid;
	private PopupWindow popup;

	protected abstract View getLayoutRootElement();

	protected abstract int getMenuColumnsCount();

	protected void onCreateMenu() {
	}

	protected void onUpdateMenu() {
	}

	protected void showMenu() {
		if (grid == null) {
			grid = new GridLayout(this);
			grid.setColumnCount(getMenuColumnsCount());
			popup = new PopupWindow(grid, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
			popup.setBackgroundDrawable(new ColorDrawable(0xE0202020));
			// Runs only with the first build, so buttons are added once.
			onCreateMenu();
		}
		// Runs before every showing, after the buttons exist.
		onUpdateMenu();
		popup.showAtLocation(getLayoutRootElement(), Gravity.CENTER, 0, 0);
	}

	public class ButtonMenu {
		public void addButton(int id, int strRes, int drawRes) {
			grid.addView(new MenuButton(id, strRes, drawRes));
		}

		public void addButtonAndRebuild(int id, int strRes, int drawRes) {
			addButton(id, strRes, drawRes);
			grid.requestLayout();
		}

		public void removeButton(int id) {
			grid.removeView(getItemById(id));
		}

		public void setVisibility(int id, boolean visible) {
			// The id must already have been added, because getItemById returns null otherwise.
			getItemById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		/**
		 * Finds buttons by the view id set in their constructor, so ids must be unique within the
		 * grid.
		 */
		public MenuButton getItemById(int id) {
			return (MenuButton) grid.findViewById(id);
		}
	}

	public class MenuButton extends LinearLayout {
		private final ImageView icon = new ImageView(getContext());

		MenuButton(final int id, int strRes, int drawRes) {
			super(BaseMenuActivity.this);
			setId(id);
			setOrientation(VERTICAL);
			setGravity(Gravity.CENTER_HORIZONTAL);
			// Eight density-independent pixels: at density 2.0 the padding is 16 pixels.
			int pad = (int) (8 * getResources().getDisplayMetrics().density);
			setPadding(pad, pad, pad, pad);
			setImageRes(drawRes);
			addView(icon);
			TextView label = new TextView(getContext());
			label.setText(strRes);
			label.setTextColor(0xFFFFFFFF);
			addView(label);
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Dismisses the popup first, then reports the id to the subclass.
					popup.dismiss();
					onMenuItemClick(id);
				}
			});
		}

		public void setImageRes(int drawRes) {
			// Zero means no image, and the icon keeps its current drawable.
			if (drawRes != 0) {
				icon.setImageResource(drawRes);
			}
		}
	}
}

/*
 * A SlidingDrawer whose handle and panel placement are managed by hand inside a parent
 * RelativeLayout. setup must run first: it captures the handle, the content's first child, the
 * parent layout and a toggle button, and wires the toggle to open and close. Until then, container
 * is null and setPanelWidth, positionPanel and the custom part of onLayout do nothing. Panel
 * placement works by setting the parent's margins so that the top margin, the panel height and the
 * bottom margin add up to drawerHeight. onLayout re-measures the content and then places the
 * handle at a height chosen by position.
 */
package oscilloscope.android.SharedLibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.ToggleButton;

public class CustomSlidingDrawer extends SlidingDrawer {
	
	ToggleButton toggleButton;
	/**
	 * Chooses where the panel and handle sit: in positionPanel, 1 means bottom-aligned; in
	 * onLayout, 0 and 2 pick other handle anchors.
	 */
	int position = 1;
	private int handleTop = 0;
	private int handleHeight = 0;
	private int handleWidth = 0;
	int drawerWidth = 255;
	int drawerHeight = 155;
	private int widthSpec = MeasureSpec.makeMeasureSpec(drawerHeight, MeasureSpec.UNSPECIFIED);
	private int heightSpec = MeasureSpec.makeMeasureSpec(drawerHeight, MeasureSpec.AT_MOST);
	private View content = null;
	RelativeLayout container = null;
	private Button handle = null;
	DrawerAnimation listener = null;
	public DrawerTouchListener helper = new DrawerTouchListener(this, this);
	
	public int panelWidth = 400;
	public int panelHeight = 600;
	
	public CustomSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CustomSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Measures the content at most width wide, then sets the bottom margin to fill the rest of
	 * drawerHeight. E.g. drawerHeight 155, topMargin 0 and panelHeight 100 give a bottomMargin of
	 * 55.
	 */
	public final void setPanelWidth(int width) {
		if (container != null) {
			panelWidth = width;
			widthSpec = MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.AT_MOST);
			content.measure(widthSpec, heightSpec);
			// The panel height includes the content's top and bottom padding.
			panelHeight = content.getMeasuredHeight() + content.getPaddingBottom() + content.getPaddingTop();
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) container.getLayoutParams();
			lp.width = width;
			lp.bottomMargin = drawerHeight - (lp.topMargin + panelHeight);
			container.requestLayout();
		}
	}
	
	/**
	 * Must run before the other positioning calls. The content view is assumed to be a ViewGroup
	 * whose first child is the panel content, and the parent must be a RelativeLayout.
	 */
	public final void setup(int position, int w, int h, ToggleButton toggleButton) {
		handle = (Button) getHandle();
		handleHeight = handle.getHeight();
		handleWidth = handle.getWidth();
		this.toggleButton = toggleButton;
		content = ((ViewGroup) getContent()).getChildAt(0);
		container = (RelativeLayout) getParent();
		this.position = position;
		drawerWidth = w;
		drawerHeight = h;
		widthSpec = MeasureSpec.makeMeasureSpec(drawerWidth, MeasureSpec.UNSPECIFIED);
		heightSpec = MeasureSpec.makeMeasureSpec(drawerHeight, MeasureSpec.AT_MOST);
		this.toggleButton.setOnClickListener(new DrawerToggleListener(this));
	}
	
	/**
	 * Skipped while the toggle is checked unless force is set, so a user-opened panel is not
	 * moved. With position 1, drawerHeight 155 and panelHeight 100, topMargin becomes 55 and
	 * bottomMargin becomes 0.
	 */
	public final void positionPanel(boolean force) {
		if (container != null && (force || !toggleButton.isChecked())) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) container.getLayoutParams();
			// Aligns the panel's right edge with drawerWidth; the large negative right margin
			// keeps the layout from squeezing its width.
			lp.leftMargin = drawerWidth - lp.width;
			lp.topMargin = (position == 1 ? drawerHeight - panelHeight : 0);
			lp.rightMargin = -1000;
			lp.bottomMargin = drawerHeight - (lp.topMargin + panelHeight);
			container.requestLayout();
		}
	}
	
	/**
	 * Reads the toggle passed to setup, so setup must have run first.
	 */
	public final boolean isChecked() {
		return toggleButton.isChecked();
	}
	
	/**
	 * A changed layout only re-places the panel. Otherwise the panel height and bottom margin are
	 * refreshed and the handle is laid out by hand, overriding where SlidingDrawer put it.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (content != null) {
			if (changed) {
				positionPanel(false);
			} else {
				content.measure(widthSpec, heightSpec);
				panelHeight = content.getMeasuredHeight() + content.getPaddingBottom() + content.getPaddingTop();
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) container.getLayoutParams();
				lp.bottomMargin = drawerHeight - (lp.topMargin + panelHeight);
				handleHeight = handle.getHeight();
				handleWidth = handle.getWidth();	
				// When opened, the handle sits one handle-width from the left; when closed, it
				// keeps its current left edge.
				int l = (isOpened() ? handleWidth : handle.getLeft());
				switch (position) {
					case 0:
						// Position 0 needs the content to be a ViewGroup with at least two
						// children; the handle top aligns with the second child.
						handleTop = ((ViewGroup) content).getChildAt(1).getTop();
						break;
					case 2:
						handleTop = content.getBottom() - handleHeight;
						break;
					default:
						// Default case: centres the handle on the content's measured height.
						handleTop = content.getBottom() - (content.getMeasuredHeight() / 2) - (handleHeight / 2);
						break;
				}
				handle.layout(l, handleTop, l + handleWidth, handleTop + handleHeight);
			}
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
}

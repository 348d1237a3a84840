/*
 * Sizes and places a viewer dialog's window for subclasses. A subclass assigns view before
 * onCreate. onCreate restores the geometry from the saved bundle or measures the host Activity's
 * padding, and init then sets the content, applies the size and wires one click handler to the
 * optional buttons. The window either fills the screen, is placed at 90 percent of the free area,
 * or keeps the caller's geometry clamped to the screen. killMe closes it and drops the Activity's
 * managed instance; outside touches and the back key lead there.
 */
package at.apa.pdfwlclient.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.selvivex.epaper.R;

public abstract class JpgViewerDialog extends Dialog {

	/**
	 * Share of the free area left as margin: 0.1 leaves a dialog of 90 percent, with 5 percent on
	 * each side.
	 */
	protected static final float DEFAULT_PADDING_LEFT_RIGHT = 0.1f;
	protected static final float DEFAULT_PADDING_TOP_BOTTOM = 0.1f;

	private static final String TAG = JpgViewerDialog.class.getName();

	/**
	 * Content view; a subclass must assign it before onCreate, because init sets it as content and
	 * searches it for buttons.
	 */
	protected View view;
	protected Boolean showTitleBar = true;
	protected Context context;
	protected int dialogId;

	// position
	protected int xPos;
	protected int yPos;
	protected int width;
	protected int height;
	protected boolean fullScreen;
	/**
	 * When true, the caller's xPos, yPos, width and height are kept and only clamped to the
	 * screen; when false, they are computed.
	 */
	protected boolean inplace;
	protected View titleBar;
	protected View.OnClickListener handler;

	// padding to use...
	private int paddingLeftRight;
	private int paddingTopBottom;
	private int orientation = -1;
	
	/**
	 * Height comes before width in the arguments.
	 */
	public JpgViewerDialog(Context c, int x, int y, int h, int w, boolean tb, boolean i, int theme) {
		super(c, theme);
		context = c;
		this.xPos = x;
		this.yPos = y;
		height = h;
		width = w;
		fullScreen = false;
		showTitleBar = tb;
		inplace = i;

	}
	
	/**
	 * Position and size start at 0 here; with inplace true they stay 0 unless set through setX,
	 * setY, setW and setH.
	 */
	public JpgViewerDialog(Context c, boolean tb, boolean i, int theme) {
		super(c, theme);
		context = c;
		fullScreen = false;
		showTitleBar = tb;
		inplace = i;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before init calls setContentView, since the platform rejects window features
		// requested after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Log.v(TAG, "####onCreate JpgViewerDialog####");

		if (savedInstanceState != null) {
			xPos = savedInstanceState.getInt("x");
			yPos = savedInstanceState.getInt("y");
			fullScreen = savedInstanceState.getBoolean("fullScreen");
			width = savedInstanceState.getInt("width");
			height = savedInstanceState.getInt("height");
			showTitleBar = savedInstanceState.getBoolean("tb");
			orientation = savedInstanceState.getInt("orientation");
			paddingLeftRight = savedInstanceState.getInt("paddingLeftRight");
			paddingTopBottom = savedInstanceState.getInt("paddingTopBottom");
			Log.v(TAG, "####onCreate restored####");
		} else {
			Log.v(TAG, "####onCreate####");
			
			getPaddingOfContentView();
		}

		// Runs last, so the sizing sees the restored or measured padding.
		init();

	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle b = super.onSaveInstanceState();
		b.putInt("x", xPos);
		b.putInt("y", yPos);
		b.putInt("orientation", orientation);
		b.putInt("width", width);
		b.putInt("height", height);
		b.putBoolean("fullScreen", fullScreen);
		b.putBoolean("tb", showTitleBar);
		b.putInt("paddingLeftRight", paddingLeftRight);
		b.putInt("paddingTopBottom", paddingTopBottom);
		return b;
	}

	@Override
	protected void onStop() {
		dismiss();
		super.onStop();
	}

	/**
	 * Causes the Dialog to be dismissed if you are clicking outside the dialog
	 * 
	 */
	public boolean onTouchEvent(MotionEvent event) {
		
		if (!fullScreen) {
			int touchX;
			int touchY;
			int dialogX;
			int dialogY;

			WindowManager.LayoutParams att = getWindow().getAttributes();

			touchX = (int) event.getRawX();
			touchY = (int) event.getRawY();

			dialogX = att.x;
			dialogY = att.y;

			Log.v(TAG, "##### dialogX: " + dialogX + " - dialogY: " + dialogY + " ####");
			Log.v(TAG, "##### touchX: " + touchX + " - touchY: " + touchY + " ####");
			Log.v(TAG, "##### att.width: " + att.width + " - att.height: " + att.height + " ####");

			// flags
			boolean inX = false;
			boolean inY = false;

			if (att.height == WindowManager.LayoutParams.FILL_PARENT) {
				inY = true;
			} else {
				// Edges count as inside: with dialogY 50 and height 400, a touchY from 50 to 450
				// is inside.
				if (touchY >= dialogY && touchY <= (att.height + dialogY)) {
					inY = true;
				}
			}

			if (att.width == WindowManager.LayoutParams.FILL_PARENT) {
				inX = true;
			} else {
				if (touchX >= dialogX && touchX <= (att.width + dialogX) && !inX) {
					inX = true;
				}
			}

			// A touch outside on either axis closes the dialog; the event is still passed on.
			if (!inX || !inY) {
				this.killMe();
			}

		}

		return super.onTouchEvent(event);
	};
	
	public void init(){
		this.setContentView(view);
		// Also sets the fill button icon, so the layout must contain
		// jpg_viewer_dialog_fill_button.
		changeDialogSize(fullScreen);
		
		titleBar = findViewById(R.id.jpg_viewer_webview_dialog_webview_relative_layout);
		if (titleBar != null) {
			if (showTitleBar) {
				titleBar.setVisibility(View.VISIBLE);
			} else {
				titleBar.setVisibility(View.GONE);
			}
		}
		
		// klick listener fuer mehrere dialoge
		handler = new View.OnClickListener() {
			public void onClick(View v) {
				if (v.getId() == R.id.jpg_viewer_dialog_close_button) {					
					killMe();
						
				} else if (v.getId() == R.id.jpg_viewer_dialog_fill_button) {
					changeDialogSize();
					
				} else if (v.getId() == R.id.jpg_viewer_dialog_text_smaller) {
					fontSizeDecrease();
					
				} else if (v.getId() == R.id.jpg_viewer_dialog_text_bigger) {
					fontSizeIncrease();
					
				}
			}
		};
		
		View lview = view.findViewById(R.id.jpg_viewer_dialog_close_button);
		if (lview != null) {
			lview.setOnClickListener(handler);
		}
		lview = view.findViewById(R.id.jpg_viewer_dialog_fill_button);
		if (lview != null) {
			lview.setOnClickListener(handler);
		}
		lview = view.findViewById(R.id.jpg_viewer_dialog_text_smaller);
		if (lview != null) {
			lview.setOnClickListener(handler);
		}
		lview = view.findViewById(R.id.jpg_viewer_dialog_text_bigger);
		if (lview != null) {
			lview.setOnClickListener(handler);
		}
	}
	
	/**
	 * Casts context to Activity. The status bar height is read as the top of the visible display
	 * frame; for example, a frame top of 38 gives a paddingTopBottom of 38.
	 */
	private void getPaddingOfContentView() {
		Window window = ((Activity) context).getWindow();
		View contentView = window.findViewById(Window.ID_ANDROID_CONTENT);		 
		paddingLeftRight = contentView.getPaddingLeft()	+ contentView.getPaddingRight();
	
		Rect rectgle= new Rect();
	
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		int statusBarHeight = rectgle.top;
	
		// Dies ist die Hoehe des "Top Layouts" (titlebar unattached und statusbar)
		paddingTopBottom = statusBarHeight;
		
		Log.v(TAG, "####paddingLeftRight:" + paddingLeftRight + "-paddingTopBottom:" + paddingTopBottom + "####");
	}
	
	/**
	 * Stores the flag, shows min_3d when full screen and max_3d otherwise, then applies the new
	 * geometry at once.
	 */
	public void changeDialogSize(boolean fullScreen) {
		ImageButton fillButton = (ImageButton) view.findViewById(R.id.jpg_viewer_dialog_fill_button);
		this.fullScreen = fullScreen;
		if (fullScreen){
			fillButton.setImageResource(R.drawable.min_3d);
		}else{
			fillButton.setImageResource(R.drawable.max_3d);
		}
		setPositionOfDialog();
	}

	public void changeDialogSize() {	
		changeDialogSize(!this.fullScreen);
	}

	protected void setPositionOfDialog() {

		WindowManager.LayoutParams att = getWindow().getAttributes();
		if (fullScreen) {
			att.x = 0;
			att.y = 0;
			// Width and height also hold FILL_PARENT, so getRealWidth and getRealHeight can
			// recognise full screen.
			att.width = WindowManager.LayoutParams.FILL_PARENT;
			att.height = WindowManager.LayoutParams.FILL_PARENT;
			width = WindowManager.LayoutParams.FILL_PARENT;
			height = WindowManager.LayoutParams.FILL_PARENT;
		} else {
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

			/**
			 * berechne, wenn der Dialog nicht inplace angezeigt wird!
			 */
			if (!inplace) {
				// Example: an 800 by 1250 display with padding 0 and 50 gives a realWidth of 800
				// and a realHeight of 1200, so the dialog is 720 by 1080 at xPos 40 and yPos 60.
				// The int cast applies before the division by 2.
				int realWidth = display.getWidth() - paddingLeftRight;
				int realHeight = display.getHeight() - paddingTopBottom;

				int dialogWidth = (int) (realWidth * (1 - DEFAULT_PADDING_LEFT_RIGHT));
				int dialogHeight = (int) (realHeight * (1 - DEFAULT_PADDING_TOP_BOTTOM));

				height = dialogHeight;
				width = dialogWidth;
				xPos = (int) (realWidth * DEFAULT_PADDING_LEFT_RIGHT) / 2;
				yPos = (int) (realHeight * DEFAULT_PADDING_TOP_BOTTOM) / 2;

			} else {

				// achtung wenn kein titlebar existiert!
				if (width > display.getWidth()) {
					// der Dialog ist breiter als der Bildschirm
					width = display.getWidth(); // fuellt den rest am Bildschirm
					xPos = 0;
				}

				// Height is clamped against the display height less the status bar, while width
				// was clamped against the full display width. Each clamp moves that axis's
				// position to 0; for example, a dialog 900 wide on a screen 800 wide becomes 800
				// wide at xPos 0.
				if (height > display.getHeight() - paddingTopBottom) {
					// der Dialog ist groesser als der freie Bildschirm
					height = display.getHeight() - paddingTopBottom; // fuellt den rest am
													// Bildschirm
					yPos = 0;
				}
			}

			att.x = xPos;
			att.y = yPos;
			att.width = width;
			att.height = height;
			// With TOP | LEFT gravity, att.x and att.y are offsets from the top-left corner.
			att.gravity = Gravity.TOP | Gravity.LEFT;

		}

		getWindow().setAttributes(att);
	}

	/**
	 * Turns the FILL_PARENT marker into the display width minus paddingLeftRight; getRealHeight
	 * does the same with paddingTopBottom.
	 */
	public int getRealWidth() {
		int width;
		if (this.width == WindowManager.LayoutParams.FILL_PARENT) {
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			width = display.getWidth() - paddingLeftRight;
		} else {
			width = this.width;
		}
		return width;
	}

	public int getRealHeight() {
		int height;
		if (this.height == WindowManager.LayoutParams.FILL_PARENT) {
			Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			height = display.getHeight() - paddingTopBottom;
		} else {
			height = this.height;
		}
		return height;
	}

	/**
	 * Besides dismissing, removes the Activity's managed dialog for dialogId, so a later
	 * showDialog builds a new instance; context must be an Activity.
	 */
	protected void killMe() {
		dismiss();
		((Activity)context).removeDialog(dialogId);
	}

	/**
	 * Closes the dialog and tells the user that its add-on could not be downloaded.
	 */
	protected void killMeWithDownloadError() {
		killMe();
		new AlertDialog.Builder(context).setTitle("Fehler").setMessage("Herunterladen der Zusatzinhalte fehlgeschlagen").create().show();
	}

	/**
	 * Only stores the flag; init applies it, so a change after creation shows on the next init.
	 */
	public void showTitleBar(Boolean b) {
		this.showTitleBar = b;

	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.killMe();
	}

	
	/**
	 * These accessors change only the fields; the window moves at the next setPositionOfDialog.
	 */
	public final int getX() {
		return xPos;
	}

	public final void setX(int x) {
		this.xPos = x;
	}

	public final int getY() {
		return yPos;
	}

	public final void setY(int y) {
		this.yPos = y;
	}

	public final int getW() {
		return width;
	}

	public final void setW(int w) {
		this.width = w;
	}
	
	public final int getH() {
		return height;
	}

	public final void setH(int h) {
		this.height = h;
	}

	public boolean isFullScreen() {
		return fullScreen;
	}

	public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}
	
	/**
	 * Empty hooks called by the text size buttons, for subclasses to override.
	 */
	public void fontSizeIncrease() {

	}
	
	public void fontSizeDecrease() {

	}

	
	public void changeFontSize(int value) {

	}
	
}

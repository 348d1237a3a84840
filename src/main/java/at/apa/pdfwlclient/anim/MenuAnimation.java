/*
 * Slides a menu view up or down by the height of its content, that is the menu height less the bar
 * height. startShow moves it up and startHide moves it down with a TranslateAnimation; when a
 * slide ends, its listener clears the animation, lays the view out at the matching stored position
 * and records the state in menuVisible. Both end positions are taken from the view's left and top
 * at construction, so the view must already be laid out at its lower position when the object is
 * made.
 */
package at.apa.pdfwlclient.anim;

import android.graphics.Point;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;

public class MenuAnimation
{
	private View		view;
	private int			menuContentHeight;
	private boolean		menuVisible	= false;

	private Point		upperPos;
	private Point		lowerPos;
	private int			duration;

	/*
	 * View has top at full width/heigth position.
	 */
	public MenuAnimation(View view, int menuHeight, int menuBarHeight,
			int duration)
	{
		this.view = view;
		// Example: a menu 300 high with a bar 50 high slides by 250.
		this.menuContentHeight = menuHeight - menuBarHeight;
		upperPos = new Point(view.getLeft(), view.getTop()
				- this.menuContentHeight);
		lowerPos = new Point(view.getLeft(), view.getTop());
		this.duration = duration;

	}

	public void startShow()
	{
		// A new slide starts only when no animation is attached or the attached one has not
		// started, so a call while a slide is running is ignored.
		if ((view.getAnimation() == null)
				|| (!view.getAnimation().hasStarted()))
		{
			view.clearAnimation();
			Animation slideAnimation = new TranslateAnimation(0, 0, 0,
					-menuContentHeight);

			slideAnimation.setDuration(duration);
			// Keeps the view drawn at the end offset until the listener moves the real layout
			// there.
			slideAnimation.setFillAfter(true);
			slideAnimation.setAnimationListener(createShowAnimationListener());
			view.startAnimation(slideAnimation);
		}

	}

	public void startHide()
	{
		if ((view.getAnimation() == null)
				|| (!view.getAnimation().hasStarted()))
		{
			view.clearAnimation();
			Animation slideAnimation = new TranslateAnimation(0, 0, 0,
					menuContentHeight);

			slideAnimation.setDuration(duration);
			slideAnimation.setFillAfter(true);
			slideAnimation.setAnimationListener(createHideAnimationListener());
			view.startAnimation(slideAnimation);
		}
	}

	private AnimationListener createHideAnimationListener()
	{
		return new AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
                // The animation is cleared before the view is moved; otherwise the kept
                // translation would be added to the new position and shift the view twice.
                view.clearAnimation();
                moveView(lowerPos);
				setMenuVisible(false);
			}
		};
	}

	private AnimationListener createShowAnimationListener()
	{
		return new AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
                view.clearAnimation();
				moveView(upperPos);
				setMenuVisible(true);
			}
		};
	}

	public boolean isMenuVisible()
	{
		return menuVisible;
	}

	public void setMenuVisible(boolean menuVisible)
	{
		this.menuVisible = menuVisible;
	}

	/**
	 * Places the view with its top-left corner at the point, keeping its current width and height.
	 */
	private void moveView(Point aPoint)
	{
		view.layout(aPoint.x, aPoint.y, aPoint.x + view.getWidth(), aPoint.y
				+ view.getHeight());
	}

}

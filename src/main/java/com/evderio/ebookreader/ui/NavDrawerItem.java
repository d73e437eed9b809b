/*
 * Compound view for one navigation drawer row. Both constructors run initView, which inflates
 * navdrawer_item into this layout and looks up the icon, title and summary views before
 * applyAttributes fills them from XML. Code can also call the public setters later, and the
 * summary view collapses when its text is empty.
 */
package com.evderio.ebookreader.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;

import com.evderio.ebookreader.R;

public class NavDrawerItem extends FrameLayout
{
	private TextView summaryView;

	private TextView titleView;

	private ImageView iconView;

	public NavDrawerItem( Context context, AttributeSet attrs )
	{
		super(context, attrs);
		initView(attrs);
	}

	private void initView( @Nullable AttributeSet attrs )
	{
		// Passing true attaches the inflated layout to this FrameLayout, so the findViewById calls
		// below can find its children.
		LayoutInflater.from(getContext()).inflate(R.layout.navdrawer_item, this, true);

		iconView = findViewById(R.id.icon);
		titleView = findViewById(R.id.title);
		summaryView = findViewById(R.id.summary);
		applyAttributes(attrs);
	}

	private void applyAttributes( AttributeSet attrs )
	{
		if( attrs == null )
		{
			return;
		}
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NavDrawerItem);

		// attribute indices: 0 summary, 1 icon, 2 title
		if( a.getString(R.styleable.NavDrawerItem_navItemTitle) != null )
			setTitle(a.getString(R.styleable.NavDrawerItem_navItemTitle));

		// This runs even when the attribute is absent, because a null string hides the summary.
		setSummary(a.getString(R.styleable.NavDrawerItem_navItemSummary));

		// A resource id of 0 means no icon was given, so the icon keeps its layout default.
		if( a.getResourceId(R.styleable.NavDrawerItem_navItemIcon, 0) != 0 )
			setIcon(a.getResourceId(R.styleable.NavDrawerItem_navItemIcon, 0));
		a.recycle();
	}

	public void setIcon( @DrawableRes int res )
	{
		// The drawable becomes the view's background, not its image source.
		iconView.setBackgroundResource(res);
	}

	public void setSummary( String summary )
	{
		if( TextUtils.isEmpty(summary) )
			summaryView.setVisibility(GONE);
		else
		{
			summaryView.setText(summary);
			summaryView.setVisibility(VISIBLE);
		}
	}

	public void setTitle( String title )
	{
		titleView.setText(title);
	}

	public NavDrawerItem( Context context, AttributeSet attrs, int defStyleAttr )
	{
		super(context, attrs, defStyleAttr);
		initView(attrs);
	}
}

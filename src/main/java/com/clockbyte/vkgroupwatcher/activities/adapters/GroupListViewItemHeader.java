/*
 * Table-layout row that shows a section title in its tvHeader view.
 */
package com.clockbyte.vkgroupwatcher.activities.adapters;

import android.content.Context;
import android.widget.TableLayout;
import android.widget.TextView;

import com.clockbyte.vkgroupwatcher.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.groupslistview_text_item)
public class GroupListViewItemHeader extends TableLayout
{

	@ViewById
	TextView tvHeader;

	public GroupListViewItemHeader(Context context) {
		super(context);
	}

	/**
	 * tvHeader is set only after the layout is inflated and bound, so bind must follow build.
	 */
	public void bind(String headerText)
	{
		tvHeader.setText(headerText);
	}

}

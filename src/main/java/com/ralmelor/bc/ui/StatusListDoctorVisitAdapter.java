/*
 * Lists every doctor visit of the active kid. It copies the visits into a new list, uses the base
 * class's placeholder row when there are none, and then attaches itself to the given ListView.
 */
package com.ralmelor.bc.ui;

import android.content.Context;
import android.widget.ListView;

import com.ralmelor.bc.core.BCKid;
import com.ralmelor.bc.core.BCKidLocalInfo;
import com.ralmelor.bc.core.BCStatus;

import java.util.ArrayList;

/**
 * All the doctor visits (category 2000) of the active kid, rows drawn by StatusListDayAdapter.
 */
public class StatusListDoctorVisitAdapter extends StatusListDayAdapter
{
	public StatusListDoctorVisitAdapter(Context context)
	{
		super(context);
		// Sets the inherited filter to the doctor visit category.
		filter = 2000;
	}

	public void refresh(ListView list)
	{
		BCKid kid = BCKid.getActiveKid();
		BCKidLocalInfo kidinfo = kid == null ? null : kid.getLocalInfo();

		// a copy, so that the placeholder row never goes into the kid's list
		entries = new ArrayList<BCStatus>();
		if (kidinfo != null)
		{
			for (BCStatus status : kidinfo.getListForCategory(2000, true))
			{
				// Null entries are skipped, so no row is built from a null status.
				if (status != null)
					entries.add(status);
			}
		}
		if (entries.size() == 0)
			setNoEntryAddedList();

		// Setting the adapter again and notifying redraws the rows after entries was replaced.
		list.setAdapter(this);
		notifyDataSetChanged();
	}
}

/*
 * Lists lectures read from the local lecture.sqlite database and opens ClickerActivity for the one
 * tapped. onCreateView creates the database helper before initViews, which wires the adapter and
 * loads at once; onDestroyView closes the helper. loadLectures refills the shared items list,
 * chooses between the empty layout and the list, and scrolls so the lecture starting soonest after
 * now is at the top. reload uses the loading flag to skip calls during a load, and dismissProgress
 * clears that flag.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.ClickerActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PopQuizListFragment extends BaseAttendanceFragment
{
	private LectureDbHelper dbHelper;
	private ProgressDialog progressDialog;

	private RecyclerView recyclerView;
	private RelativeLayout emptyLayout;

	private ClickerListAdapter adapter;
	/**
	 * Backing list handed to the adapter; loadLectures clears and refills this same object.
	 */
	private ArrayList<SelectionInfo> items;

	/**
	 * The lecture most recently tapped; only the click listener sets it.
	 */
	private PopQuizLectureItem selectedItem;

	private boolean loading;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The helper must exist before initViews, because loadLectures queries it right away; the
		// db_version string resource must hold an integer for parseInt.
		dbHelper = new LectureDbHelper(getContext(), "lecture.sqlite", null, Integer.parseInt(getString(R.string.db_version)));
		View view = inflater.inflate(R.layout.popquiz_list_fragment, null);
		initViews(view);
		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		if (dbHelper != null)
		{
			dbHelper.close();
			// Nulled after closing, so the non-null check skips a second close.
			dbHelper = null;
		}
	}

	private void initViews(View view)
	{
		items = new ArrayList<>();
		adapter = new ClickerListAdapter(getContext(), items);
		recyclerView = (RecyclerView) view.findViewById(R.id.popquiz_lv);
		emptyLayout = (RelativeLayout) view.findViewById(R.id.popquiz_no_lecture_rl);

		recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
		adapter.setListener(new ClickerListAdapter.ClickerItemClickListener()
		{
			@Override
			public void onItemClick(int id, int groupPosition, SelectionInfo item)
			{
				if (item != null && item instanceof PopQuizLectureItem)
				{
					selectedItem = (PopQuizLectureItem) item;

					int lno = selectedItem.lectureNumber;
					int cno = selectedItem.classNumber;
					String lectureName = selectedItem.lectureName;

					Intent intent = new Intent(getContext(), ClickerActivity.class);
					// CLEAR_TOP with SINGLE_TOP reuses an existing ClickerActivity instead of
					// stacking another one.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// ClickerActivity receives the lecture number, class number and name under
					// these three keys.
					intent.putExtra("LECTURE_NUMBER", lno);
					intent.putExtra("CLASS_NO", cno);
					intent.putExtra("LECTURE_NAME", lectureName);
					startActivity(intent);
				}
			}
		});

		loadLectures();
	}

	private void loadLectures()
	{
		// The query runs on the calling thread, so the dialog opens and closes within this single
		// call.
		progressDialog = ProgressDialog.show(getContext(), getString(R.string.searching), getString(R.string.waiting));
		items.clear();

		SQLiteDatabase readable = dbHelper.getReadableDatabase();
		boolean showAll = AppUtils.shouldShowAll(getContext());
		ArrayList<SelectionInfo> lectureItems = dbHelper.queryLectures(readable, showAll);
		readable.close();

		if (lectureItems.size() == 0)
		{
			emptyLayout.setVisibility(RelativeLayout.VISIBLE);
			recyclerView.setVisibility(RecyclerView.GONE);
		}

		else
		{
			emptyLayout.setVisibility(RelativeLayout.GONE);
			recyclerView.setVisibility(RecyclerView.VISIBLE);
			items.addAll(lectureItems);
			adapter.notifyDataSetChanged();

			LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
			// An offset of 0 puts the chosen lecture at the top edge of the list.
			layoutManager.scrollToPositionWithOffset(findNearestLectureIndex(), 0);
		}

		dismissProgress();
	}

	// Index of the lecture starting soonest after the current time, or 0 if none
	private int findNearestLectureIndex()
	{
		if (items == null || items.size() <= 0)
			return 0;

		// Seconds and milliseconds are zeroed on both sides, so a lecture in the current minute
		// counts as already started. Only later times today qualify. If none is later, index 0 is
		// kept. For example, at 10:15 with lectures at 09:00, 11:00 and 13:00, the 11:00 entry
		// (45 minutes away) wins.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Date now = new Date(cal.getTimeInMillis());
		long minDistance = Long.MAX_VALUE;
		int index = 0;

		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i) instanceof PopQuizLectureItem)
			{
				PopQuizLectureItem item = (PopQuizLectureItem) items.get(i);

				if (!TextUtils.isEmpty(item.lectureTime))
				{
					// lectureTime is split on the colon; the item counts only when both the hour
					// and the minute parts are digits.
					String hour = item.lectureTime.split(":")[0];
					String min = item.lectureTime.split(":")[1];

					if (!TextUtils.isEmpty(hour) && TextUtils.isDigitsOnly(hour)
							&& !TextUtils.isEmpty(min) && TextUtils.isDigitsOnly(min))
					{
						Calendar lectureCal = Calendar.getInstance();
						lectureCal.setTime(new Date());
						lectureCal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(item.lectureTime.split(":")[0]));
						lectureCal.set(Calendar.MINUTE, Integer.parseInt(item.lectureTime.split(":")[1]));
						lectureCal.set(Calendar.SECOND, 0);
						lectureCal.set(Calendar.MILLISECOND, 0);

						Date lectureDate = new Date(lectureCal.getTimeInMillis());

						// Only strictly later times count, so a lecture in the current minute
						// gives no distance.
						if (now.before(lectureDate))
						{
							long dist = lectureDate.getTime() - now.getTime();

							if (dist < minDistance)
							{
								minDistance = dist;
								index = i;
							}
						}
					}
				}
			}
		}

		return index;
	}

	private void dismissProgress()
	{
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		loading = false;
	}

	/**
	 * Ignored while loading is true, so a second call during a load does not query again.
	 */
	public void reload()
	{
		if (!loading)
		{
			loading = true;
			loadLectures();
		}
	}
}

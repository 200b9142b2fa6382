/*
 * Shows the pop-quiz memos for one lecture and class, and lets the user submit a new memo.
 * onCreateView builds the view once: it wires the list, the add button and the submit button, then
 * POSTs to popquizList.do. The response refills the shared items list, sorts it by time and posts
 * message 0 to the handler, which chooses between the empty layout and the list. The add button
 * flips the ViewFlipper forward to the entry form. A successful POST to popquizSave.do ends in a
 * dialog whose confirm button flips back through hideInsertForm. Both requests share the
 * progressDialog field and dismissProgress, which also clears the loading flag that reload reads.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PopQuizInsertFragment extends BaseAttendanceFragment
{
	/**
	 * Told each time the entry form is shown or hidden; it may stay null, and both call sites
	 * check for that before calling it.
	 */
	private OnInsertListener listener;

	/**
	 * Shared by the list fetch and the submit flow, so dismissProgress closes whichever dialog was
	 * stored here last.
	 */
	private ProgressDialog progressDialog;

	private EditText inputEditText;
	private Button submitButton;

	private RelativeLayout addButtonLayout;
	private ViewFlipper viewFlipper;
	private RelativeLayout noLectureLayout;
	private RecyclerView recyclerView;
	private RelativeLayout insertLayout;
	private PopQuizInsertAdapter adapter;
	/**
	 * Backing list handed to the adapter; fetchPopQuizzes clears and refills this same object, so
	 * the adapter keeps seeing its contents without being given a new list.
	 */
	private ArrayList<IndexedItem> items;

	/**
	 * True while the ViewFlipper shows the entry form; hideInsertForm checks it, so showPrevious
	 * only follows a showNext.
	 */
	private boolean insertShown;
	/**
	 * Set by reload and cleared by dismissProgress, so reload ignores calls while a load it
	 * started is still open.
	 */
	private boolean loading;

	/**
	 * Both stay 0 with the no-argument constructor; -1 in either makes fetchPopQuizzes and
	 * submitPopQuiz return without sending anything.
	 */
	private int lectureNumber;
	private int classNumber;

	/**
	 * Message 0 is sent once the list has been refilled. An empty list shows the no-lecture
	 * layout. Otherwise the adapter is refreshed and the list scrolls back to its first row.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == 0)
			{
				if (items == null || items.size() == 0)
				{
					noLectureLayout.setVisibility(RelativeLayout.VISIBLE);
					recyclerView.setVisibility(RecyclerView.GONE);
				}

				else
				{
					noLectureLayout.setVisibility(RelativeLayout.GONE);
					recyclerView.setVisibility(RecyclerView.VISIBLE);
					adapter.notifyDataSetChanged();
					recyclerView.scrollToPosition(0);
				}
			}

			super.handleMessage(msg);
		}
	};

	public PopQuizInsertFragment()
	{

	}

	/**
	 * lno and cno are sent unchanged as the lno and cno parameters of both requests.
	 */
	public PopQuizInsertFragment(int lno, int cno)
	{
		this.lectureNumber = lno;
		this.classNumber = cno;
	}

	public void setOnInsertListener(OnInsertListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.popquiz_fragment, null);
		initViews(view);
		return view;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}

	private void initViews(View view)
	{
		// The list and adapter are created before the views are looked up, because reloadList at
		// the end of this method starts filling items.
		items = new ArrayList<>();
		adapter = new PopQuizInsertAdapter(getContext(), items);
		viewFlipper = (ViewFlipper) view.findViewById(R.id.popquiz_viewflipper);
		recyclerView = (RecyclerView) view.findViewById(R.id.popquiz_lv);
		insertLayout = (RelativeLayout) view.findViewById(R.id.popquiz_insert_rl);
		noLectureLayout = (RelativeLayout) view.findViewById(R.id.popquiz_no_lecture_rl);
		inputEditText = (EditText) view.findViewById(R.id.popquiz_insert_et);
		submitButton = (Button) view.findViewById(R.id.popquiz_insert_btn);
		addButtonLayout = (RelativeLayout) view.findViewById(R.id.popquiz_add_btn_rl);

		recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.setAdapter(adapter);
		adapter.setOnItemClickListener(new PopQuizInsertAdapter.OnItemClickListener()
		{
			@Override
			public void onItemClick(int id, int groupPosition, IndexedItem item)
			{
				if (item != null)
				{
					if (item instanceof KeyValueItem)
					{
						KeyValueItem entry = (KeyValueItem) item;
					}
				}
			}
		});

		// Pushes the entry form in with the push animations, then reports the new state to the
		// listener.
		addButtonLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewFlipper.setInAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.in_view_push));
				viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.out_view_push));
				viewFlipper.showNext();
				insertShown = true;

				if (listener != null)
					listener.onInsertVisibilityChanged(insertShown);
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String text = inputEditText.getText().toString();

				// An empty field opens no dialog and sends nothing; only the no-data message and
				// toast appear.
				if (!TextUtils.isEmpty(text))
				{
					// The dialog cannot be cancelled, so it stays until a response, an error or
					// the -1 check in submitPopQuiz dismisses it.
					progressDialog = ProgressDialog.show(getContext(), getString(R.string.sending), getString(R.string.waiting));
					progressDialog.setCancelable(false);
					submitPopQuiz(text);
				}

				else
				{
					showMessage(getString(R.string.no_insert_data));
					Toast.makeText(getContext(), getContext().getString(R.string.no_insert_data), Toast.LENGTH_SHORT).show();
				}
			}
		});

		// The first fetch runs directly, not through reload, so loading stays false while it runs.
		reloadList();
	}

	public boolean isInsertShown()
	{
		return insertShown;
	}

	/**
	 * Does nothing when the form is already hidden, so repeated calls cannot flip past the list
	 * page.
	 */
	public void hideInsertForm()
	{
		if (insertShown)
		{
			viewFlipper.showPrevious();
			insertShown = false;

			if (listener != null)
				listener.onInsertVisibilityChanged(insertShown);
		}
	}

	private void reloadList()
	{
		fetchPopQuizzes();
	}

	private void fetchPopQuizzes()
	{
		// Returns before any dialog opens, so nothing is left to dismiss.
		if (lectureNumber == -1 || classNumber == -1)
			return;

		progressDialog = ProgressDialog.show(getContext(), getString(R.string.searching), getString(R.string.waiting));

		String url = UniversityStore.getInstance(getContext()).getUniversityUrl();
		// The POST body comes from getParams below, which reads lectureNumber and classNumber when
		// Volley builds the request.
		StringRequest request = new StringRequest(Request.Method.POST, url + "/sacApp2/popquizList.do", new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				try
				{
					// Each response replaces the whole list rather than appending to it. The
					// adapter is told at once, so no result leaves it drawing the old rows.
					items.clear();
					adapter.notifyDataSetChanged();
					JSONObject jsonObject = new JSONObject(response);

					// result picks the branch: 1 carries the rows as an array in value, 2 means
					// there are no rows, and 0 carries an error key in value.
					int result = jsonObject.optInt("result");
					String msg = jsonObject.optString("value");

					switch (result)
					{
						case 1:
							JSONArray jsonArray = jsonObject.optJSONArray("value");

							// When value is not an array, items stays cleared and no message is
							// sent, so the empty layout and list keep their old visibility.
							if (jsonArray != null)
							{
								for (int i = 0; i < jsonArray.length(); i++)
								{
									// Each row keeps lecture_time in key, the text sortByTime
									// parses, and lecture_memo in value.
									KeyValueItem item = new KeyValueItem();
									item.viewType = PopQuizInsertAdapter.VIEW_TYPE_ROW;
									item.key = jsonArray.optJSONObject(i).optString("lecture_time");
									item.value = jsonArray.optJSONObject(i).optString("lecture_memo");
									items.add(item);
								}

								sortByTime(items);
								handler.sendEmptyMessage(0);
							}

							else
							{
								AppLog.logDebug("[오류] 팝퀴즈 데이터 전송 통신 실패 , result : " + result + " msg : " + msg);
							}
							break;

						case 2:
							// Because items was cleared above, the handler shows the empty layout.
							handler.sendEmptyMessage(0);
							break;

						case 0:
							if (!TextUtils.isEmpty(msg))
							{
								// These two error keys end the session through handleTokenInvalid;
								// any other key is turned into readable text by
								// AppUtils.getErrorMessage.
								if ("error.api.tokeninvalid".equalsIgnoreCase(msg) || "error.api.incorrect_phone".equalsIgnoreCase(msg))
								{
									handleTokenInvalid();
								}

								else
								{
									String tmp = AppUtils.getErrorMessage(msg, getContext());
									Toast.makeText(getContext(), tmp, Toast.LENGTH_SHORT).show();
									showMessage(tmp);
									AppLog.logDebug("[오류] 팝퀴즈 데이터 전송 통신 실패 , result : " + result + " msg : " + msg);
								}
							}

							else
							{
								showMessage(getString(R.string.network_error));
								Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
							}
							break;
					}

					// Reached for every result value, including unlisted ones, so the dialog
					// closes and loading resets.
					dismissProgress();
				}

				catch (Exception e)
				{
					// A body that is not valid JSON ends here with the list already cleared and no
					// message shown.
					dismissProgress();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				showMessage(getString(R.string.network_error));
				Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				dismissProgress();
			}
		})
		{
			@Override
			protected Map<String, String> getParams()
			{
				Map<String, String> map = new HashMap<>();
				map.put("token", UserStore.getInstance(getContext()).getEncryptedToken());
				map.put("hmac", AppUtils.getHmac());
				map.put("lno", String.valueOf(lectureNumber));
				map.put("cno", String.valueOf(classNumber));
				map.put("locale", AppUtils.getLocale(getContext()));
				return map;
			}
		};

		request.setRetryPolicy(retryPolicy);
		requestQueue.add(request);
	}

	/**
	 * Sorts in place, earliest first, by parsing each key as HH:mm:ss. A pair whose keys do not
	 * both parse compares as equal, and so does any pair that is not two KeyValueItems. For
	 * example, with o1 keyed 09:30:00 and o2 keyed 08:15:00, d1 is not before d2, isAfter becomes
	 * true and the result is 1, so 08:15:00 moves first.
	 */
	private void sortByTime(ArrayList<IndexedItem> items)
	{
		if (items == null || items.size() == 0)
			return;

		Collections.sort(items, new Comparator<IndexedItem>()
		{
			@Override
			public int compare(IndexedItem o1, IndexedItem o2)
			{
				if ((o1 instanceof KeyValueItem) && (o2 instanceof KeyValueItem))
				{
					KeyValueItem item1 = (KeyValueItem) o1;
					KeyValueItem item2 = (KeyValueItem) o2;

					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
					boolean isAfter = false;

					try
					{
						Date d1 = simpleDateFormat.parse(item1.key);
						Date d2 = simpleDateFormat.parse(item2.key);

						if (d1.before(d2))
							return -1;

						isAfter = d2.before(d1);
					}

					catch (Exception e)
					{
						AppLog.logDebug("[오류] 팝퀴즈 강의시간대별 정렬 실패 : " + e.getMessage());
						return 0;
					}

					if (isAfter)
						return 1;

					else
						return 0;
				}

				return 0;
			}
		});
	}

	/**
	 * text is the non-empty field content and is sent as memo. The dialog opened by the submit
	 * button is closed by one of the response paths below.
	 */
	private void submitPopQuiz(String text)
	{
		// Without a lecture or class nothing is sent, so the dialog the submit button opened is
		// closed here.
		if (lectureNumber == -1 || classNumber == -1)
		{
			dismissProgress();
			return;
		}

		String url = UniversityStore.getInstance(getContext()).getUniversityUrl();
		StringRequest request = new StringRequest(Request.Method.POST, url + "/sacApp2/popquizSave.do", new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				JSONObject jsonObject;
				try
				{
					jsonObject = new JSONObject(response);

					int result = jsonObject.optInt("result");
					String msg = jsonObject.optString("value");

					switch (result)
					{
						// On success the field is cleared and the keyboard hidden before the
						// dialog appears; the form closes only when the user presses confirm.
						case 1:
						{
							dismissProgress();
							inputEditText.setText("");

							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);

							showMessage(getString(R.string.success));

							AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
							dialogBuilder.setTitle(getString(R.string.dialog_tag));
							dialogBuilder.setMessage(getString(R.string.success));
							dialogBuilder.setCancelable(false);

							dialogBuilder.setPositiveButton(getString(R.string.confirm_btn), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialogInterface, int i)
								{
									showMessage(getString(R.string.confirm_btn));
									hideInsertForm();
								}
							});

							// The dialog is shown only while the activity is not finishing.
							if (!getActivity().isFinishing())
								dialogBuilder.show();
						}
						break;

						case 0:
							if (!TextUtils.isEmpty(msg))
							{
								if ("error.api.tokeninvalid".equalsIgnoreCase(msg) || "error.api.incorrect_phone".equalsIgnoreCase(msg))
								{
									handleTokenInvalid();
								}

								else
								{
									String tmp = AppUtils.getErrorMessage(msg, getContext());
									showMessage(tmp);
									Toast.makeText(getContext(), tmp, Toast.LENGTH_SHORT).show();
									AppLog.logDebug("[오류] 팝퀴즈 데이터 전송 통신 실패 , result : " + result + " msg : " + msg);
								}
							}

							else
							{
								showMessage(getString(R.string.network_error));
								Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
							}
							break;

						// Result 2 is reported as an error built from value, and the typed text
						// stays in the field.
						case 2:
							showMessage(AppUtils.getErrorMessage(msg, getContext()));
							Toast.makeText(getContext(), AppUtils.getErrorMessage(msg, getContext()), Toast.LENGTH_SHORT).show();
							AppLog.logDebug("[오류] 팝퀴즈 데이터 전송 실패 : " + jsonObject.toString());
							break;
					}
				}

				catch (Exception e)
				{
					showMessage(getString(R.string.network_error));
					dismissProgress();
				}

				finally
				{
					// Runs after every branch and after the catch, so the dialog closes whatever
					// the result.
					dismissProgress();
				}
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				showMessage(getString(R.string.network_error));
				Toast.makeText(getContext(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				dismissProgress();
			}
		})
		{
			@Override
			protected Map<String, String> getParams()
			{
				Map<String, String> map = new HashMap<>();
				map.put("lno", String.valueOf(lectureNumber));
				map.put("token", UserStore.getInstance(getContext()).getEncryptedToken());
				map.put("hmac", AppUtils.getHmac());
				map.put("cno", String.valueOf(classNumber));
				map.put("memo", text);
				map.put("locale", AppUtils.getLocale(getContext()));
				return map;
			}
		};

		request.setRetryPolicy(retryPolicy);
		requestQueue.add(request);
	}

	/**
	 * Clears the stored user and the last update date. It then starts RegistStudActivity in a new
	 * task that replaces the current one, and finishes this activity.
	 */
	private void handleTokenInvalid()
	{
		showMessage(getString(R.string.error_api_tokeninvalid));
		dismissProgress();

		UserStore.getInstance(getContext()).clear();
		SettingsStore.getInstance(getContext()).setLastUpdateDate(null);

		Intent intent = new Intent(getContext(), RegistStudActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		getActivity().finish();
	}

	/**
	 * Also resets loading, so reload can start another load once this one ends.
	 */
	private void dismissProgress()
	{
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		loading = false;
	}

	/**
	 * Public refresh entry; a call while loading is true is ignored until dismissProgress runs.
	 */
	public void reload()
	{
		if (!loading)
		{
			loading = true;
			reloadList();
		}
	}

	/**
	 * Lets the host learn when the entry form opens or closes, for example to decide what a back
	 * press does with isInsertShown and hideInsertForm.
	 */
	public interface OnInsertListener
	{
		void onInsertVisibilityChanged(boolean insertShown);
	}
}

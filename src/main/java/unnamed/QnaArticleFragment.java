/*
 * Shows one Q&A board article with its threaded replies, and lets the user add, edit and delete
 * replies through form POSTs to the university server. Creating the view runs initViews, which
 * calls reload; reload starts loadArticle, whose response goes to bindArticle, then addReplies,
 * and sortReplies puts the replies into thread order. Each reply row reports user actions back
 * through a listener to sendReply, modifyReply or deleteReply, and a confirmed success reloads the
 * whole article. All requests share the progressDialog field and end in dismissProgress, which
 * also clears isRequesting. A token or phone error from any request logs the user out through
 * handleTokenInvalid.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;
import com.elvinex.attendance.ucheckplusstud_dongeui.Activity.RegistStudActivity;
import com.elvinex.attendance.ucheckplusstud_dongeui.VO_QnaBoard.QnaArticleRowItem;
import com.elvinex.attendance.ucheckplusstud_dongeui.View.ReplyCustomView.ReplyRowCustomView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on the inherited requestQueue, retryPolicy and showMessage, which every request method
 * below uses.
 */
public class QnaArticleFragment extends BaseAttendanceFragment {
	
	/**
	 * Only its bbsNo is read, for the load request and for new top-level replies; the fields on
	 * screen come from the server response.
	 */
	private QnaArticleRowItem article;
	
	/**
	 * Holds one ReplyRowCustomView per reply in thread order, and is emptied at the start of every
	 * bindArticle.
	 */
	private LinearLayout replyContainer;
	
	private TextView bbsNoView;
	private TextView titleView;
	private TextView noticeView;
	private TextView writerNameView;
	private TextView writeDateView;
	private TextView replyCountLabelView;
	private EditText contentsView;
	private EditText replyEditText;
	private Button replySendButton;
	
	/**
	 * Replaced by each request method, so it refers to the most recently shown dialog.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * 게시물 요청중, 재요청 방지
	 */
	private boolean isRequesting;

	/**
	 * article stays null with this constructor. reload() and the send button both read
	 * article.bbsNo, so the article must be set before the view is created.
	 */
	public QnaArticleFragment() {}
	/**
	 * Keeps the row item picked from the list so that reload and the send button can read its
	 * bbsNo.
	 */
	public QnaArticleFragment(QnaArticleRowItem article) {
		this.article = article;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Binding views here means loading starts as soon as the view exists, because initViews
		// ends with reload.
		View view = inflater.inflate(R.layout.qnaboard_view_fragment, null);
		initViews(view);
		return view;
	}
	/****************************************************************
	 * initialize views
	 ****************************************************************/
	private void initViews(View view) {
		
		this.replyContainer = (LinearLayout) view.findViewById(R.id.qna_article_reply_container_view_ll);
		
		this.bbsNoView = (TextView) view.findViewById(R.id.qna_article_bbs_no_view_tv);
		this.titleView = (TextView) view.findViewById(R.id.qna_article_bbs_title_view_tv);
		this.noticeView = (TextView) view.findViewById(R.id.qna_article_is_notice_yn_view_tv);
		this.writerNameView = (TextView) view.findViewById(R.id.qna_article_write_user_nm_view_tv);
		this.writeDateView = (TextView) view.findViewById(R.id.qna_article_write_date_view_tv);
		this.replyCountLabelView = (TextView) view.findViewById(R.id.qna_article_reply_count_label_tv);
		this.contentsView = (EditText) view.findViewById(R.id.qna_article_write_contents_view_tv);
		
		this.replyEditText = (EditText) view.findViewById(R.id.qna_article_reply_root_et);
		this.replySendButton = (Button) view.findViewById(R.id.qna_article_reply_root_send_btn);
		// Root-reply flow: reject empty text, ask for confirmation, then post the reply with no
		// parent reply number.
		this.replySendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String replyText = replyEditText.getText().toString(); 
				// A zero-length reply shows a toast and sends nothing.
				if(TextUtils.isEmpty(replyText)) {
					Toast.makeText(getContext(), getContext().getString(R.string.qna_article_write_input_text), Toast.LENGTH_SHORT).show();
					return;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(getContext().getString(R.string.dialog_tag));
				builder.setMessage(getContext().getString(R.string.qna_article_reply_confirm_new_re_reply));
				builder.setCancelable(false);
				builder.setPositiveButton(getContext().getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The box is cleared on confirm, before the request goes out, so a failed
						// send does not restore the text.
						replyEditText.setText("");
						// The empty parentReplyNo marks a top-level reply, while addReReply from a
						// row passes that row's reply number.
						sendReply("qna", String.valueOf(article.bbsNo), "", replyText);
					}
				});
				
				// A null listener makes Cancel only close the dialog.
				builder.setNegativeButton(getContext().getString(R.string.cancel_btn), null);

				// Showing a dialog over a finishing activity would fail on its window token, so it
				// is skipped then.
				if(!getActivity().isFinishing())
					builder.show();
			}
		});
		
		reload();
	}
	/****************************************************************
	 * 이 게시물에 대한 새로운 댓글을 서버에 등록한다.
	 * @param bbsType "qna"
	 * @param bbsNo 이 글에 대한 고유번호.
	 * @param parentReplyNo 이 글에 대한 댓글의 부모 댓글 고유번호.
	 * @param replyContents 새 댓글 내용.
	 ****************************************************************/
	private void sendReply(final String bbsType, final String bbsNo, final String parentReplyNo, final String replyContents) {
		// The dialog stays up until dismissProgress runs from the response, error or exception
		// path.
		progressDialog = ProgressDialog.show(getContext(),
				getString(R.string.system_in_progress),
				getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));
		
		String request_url = UniversityStore.getInstance(getContext()).getUniversityUrl();
		request_url = request_url + "/sacApp2/qnaWriteReply.do";
		// Volley runs these listeners on the main thread, so they may touch views and show dialogs
		// directly.
		StringRequest jsonRequest = new StringRequest(Request.Method.POST, request_url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);
					// optInt gives 0 when result is missing or not a number, so such a reply goes
					// to the failure branch; codes other than 0 and 1 only close the progress
					// dialog.
					int result = json.optInt("result");
					switch(result) {
					case 0:
						String value = json.optString("value");
						
						// optString gives an empty string when value is absent, and that case is
						// shown as a plain network error.
						if(TextUtils.isEmpty(value)){
							showMessage(QnaArticleFragment.this.getString(R.string.network_error));
							Toast.makeText(getContext(), QnaArticleFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
						}else{
							// These two codes both mean the stored login can no longer be used, so
							// the user is sent back to registration instead of seeing a message.
							if("error.api.tokeninvalid".equalsIgnoreCase(value) 
									|| "error.api.incorrect_phone".equalsIgnoreCase(value)){
								handleTokenInvalid();
							} else {
								// Any other code is turned into a message for the user by
								// AppUtils.getErrorMessage.
								String message = AppUtils.getErrorMessage(value, getContext());
								showMessage(message);
								Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
								AppLog.logDebug("[오류] 새로운 리플 등록 통신 실패 , result : " + result + " msg : " + value.toString());
							}
						}
						
						break;
					// Success is confirmed in a dialog that cannot be cancelled; only its button
					// triggers reload, so the new reply appears after the user confirms.
					case 1:
						showMessage(QnaArticleFragment.this.getString(R.string.qna_article_reply_write_successfully));
						
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setTitle(QnaArticleFragment.this.getString(R.string.dialog_tag));
						builder.setMessage(QnaArticleFragment.this.getString(R.string.qna_article_reply_write_successfully));
						builder.setCancelable(false);
						builder.setPositiveButton(QnaArticleFragment.this.getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								reload();
							}
						});

						if(!getActivity().isFinishing())
							builder.show();
						break;
					}
					
				} catch(Exception e) {
					// A body that is not JSON lands here and is reported as a network error.
					AppLog.logDebug("[오류] Re Reply 예외 발생 : " + e.getMessage());
					showMessage(QnaArticleFragment.this.getString(R.string.network_error));
				} finally {
					// Runs on every path through onResponse, so the dialog closes and isRequesting
					// is reset even after an exception.
					dismissProgress();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Covers transport failures and error HTTP statuses, which never reach onResponse.
				showMessage(QnaArticleFragment.this.getString(R.string.network_error));
				Toast.makeText(getContext(), QnaArticleFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				dismissProgress();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// Volley calls getParams when it builds the body, so the token and hmac are read
				// at send time and sent form-encoded.
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", UserStore.getInstance(QnaArticleFragment.this.getContext()).getEncryptedToken());
				params.put("hmac", AppUtils.getHmac());
				params.put("bbsType", bbsType);
				params.put("bbsNo", bbsNo);
				params.put("parentReplyNo", parentReplyNo);
				params.put("replyContents", replyContents);
				params.put("locale", AppUtils.getLocale(QnaArticleFragment.this.getContext()));
				return params;
			}
		};
		// Timeout and retry settings come from the shared retryPolicy.
		jsonRequest.setRetryPolicy(retryPolicy);
		requestQueue.add(jsonRequest);
	}
	/****************************************************************
	 * 이 게시물에 있는 특정 리플을 수정한다.
	 * @param bbsType "qna"
	 * @param bbsNo 이 글에 대한 고유번호.
	 * @param replyNo 이 글에 대하여 수정할 리플의 고유번호.
	 * @param replyContents 리플 내용.
	 ****************************************************************/
	private void modifyReply(final String bbsType, final String bbsNo, final String replyNo, final String replyContents){
		// Follows the same request, result and dialog flow as sendReply, aimed at an existing
		// reply number.
		progressDialog = ProgressDialog.show(getContext(),
				getString(R.string.system_in_progress),
				getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));
		
		String request_url = UniversityStore.getInstance(getContext()).getUniversityUrl();
		request_url = request_url + "/sacApp2/qnaModifyReply.do";
		StringRequest jsonRequest = new StringRequest(Request.Method.POST, request_url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);
					int result = json.optInt("result");
					switch(result) {
					case 0:
						String value = json.optString("value");
						
						// Unlike the other requests, an empty error value here shows only a toast,
						// not showMessage.
						if(TextUtils.isEmpty(value)) {
							Toast.makeText(getContext(), QnaArticleFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
						}else{
							if("error.api.tokeninvalid".equalsIgnoreCase(value)
									|| "error.api.incorrect_phone".equalsIgnoreCase(value)){
								handleTokenInvalid();
							} else {
								String message = AppUtils.getErrorMessage(value, getContext());
								showMessage(message);
								Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
								AppLog.logDebug("[오류] 리플 수정 통신 실패 , result : " + result + " msg : " + value.toString());
							}
						}
						
						break;
					case 1:
						showMessage(QnaArticleFragment.this.getString(R.string.qna_article_reply_modified_successfully));
						
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setTitle(QnaArticleFragment.this.getString(R.string.dialog_tag));
						builder.setMessage(QnaArticleFragment.this.getString(R.string.qna_article_reply_modified_successfully));
						builder.setCancelable(false);
						builder.setPositiveButton(QnaArticleFragment.this.getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Shows the button label as a message before reloading the article
								// with the edited reply.
								showMessage(QnaArticleFragment.this.getString(R.string.confirm_btn));
								reload();
							}
						});

						if(!getActivity().isFinishing())
							builder.show();
						
						break;
					}
					
				} catch(Exception e) {
					AppLog.logDebug("[오류] Reply 수정 통신 예외 발생 : " + e.getMessage());
					showMessage(QnaArticleFragment.this.getString(R.string.network_error));
				} finally {
					dismissProgress();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showMessage(QnaArticleFragment.this.getString(R.string.network_error));
				Toast.makeText(getContext(), QnaArticleFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				dismissProgress();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", UserStore.getInstance(QnaArticleFragment.this.getContext()).getEncryptedToken());
				params.put("hmac", AppUtils.getHmac());
				params.put("bbsType", bbsType);
				params.put("bbsNo", bbsNo);
				params.put("replyNo", replyNo);
				// The full new text replaces the old reply contents.
				params.put("replyContents", replyContents);
				params.put("locale", AppUtils.getLocale(QnaArticleFragment.this.getContext()));
				return params;
			}
		};
		jsonRequest.setRetryPolicy(retryPolicy);
		requestQueue.add(jsonRequest);
	}
	/****************************************************************
	 * 이 게시물에 있는 특정 리플을 삭제한다.
	 * @param bbsType "qna"
	 * @param bbsNo 이 글에 대한 고유번호.
	 * @param replyNo 이 글에 대하여 삭제할 리플의 고유번호.
	 ****************************************************************/
	private void deleteReply(final String bbsType, final String bbsNo, final String replyNo){
		// Same flow as sendReply, but the body carries only the reply number and no contents.
		progressDialog = ProgressDialog.show(getContext(),
				getString(R.string.system_in_progress),
				getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));
		
		String request_url = UniversityStore.getInstance(getContext()).getUniversityUrl();
		request_url = request_url + "/sacApp2/qnaRemoveReply.do";
		StringRequest jsonRequest = new StringRequest(Request.Method.POST, request_url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);
					int result = json.optInt("result");	
					switch(result) {
					case 0:
						String value = json.optString("value");
						
						if(TextUtils.isEmpty(value)) {
							showMessage(QnaArticleFragment.this.getString(R.string.network_error));
							Toast.makeText(getContext(), QnaArticleFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
						}else{
							if("error.api.tokeninvalid".equalsIgnoreCase(value)
									|| "error.api.incorrect_phone".equalsIgnoreCase(value)){
								handleTokenInvalid();
							} else {
								String message = AppUtils.getErrorMessage(value, getContext());
								showMessage(message);
								Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
								AppLog.logDebug("[오류] 리플 삭제 통신 실패 , result : " + result + " msg : " + value.toString());
							}
						}
						
						break;
					case 1:
						showMessage(QnaArticleFragment.this.getString(R.string.qna_article_reply_deleted_successfully));
						
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						builder.setTitle(QnaArticleFragment.this.getString(R.string.dialog_tag));
						builder.setMessage(QnaArticleFragment.this.getString(R.string.qna_article_reply_deleted_successfully));
						builder.setCancelable(false);
						builder.setPositiveButton(QnaArticleFragment.this.getString(R.string.confirm_btn), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The reload rebuilds the reply list, so the deleted reply's view
								// is replaced along with all the others.
								reload();
							}
						});
						
						if(!getActivity().isFinishing())
							builder.show();
						
						break;
					}
					
				} catch(Exception e) {
					AppLog.logDebug("[오류] Reply 삭제 통신 예외 발생 : " + e.getMessage());
					showMessage(QnaArticleFragment.this.getString(R.string.network_error));
				} finally {
					dismissProgress();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showMessage(QnaArticleFragment.this.getString(R.string.network_error));
				Toast.makeText(getContext(), QnaArticleFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				dismissProgress();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", UserStore.getInstance(QnaArticleFragment.this.getContext()).getEncryptedToken());
				params.put("hmac", AppUtils.getHmac());
				params.put("bbsType", bbsType);
				params.put("bbsNo", bbsNo);
				params.put("replyNo", replyNo);
				params.put("locale", AppUtils.getLocale(QnaArticleFragment.this.getContext()));
				return params;
			}
		};
		jsonRequest.setRetryPolicy(retryPolicy);
		requestQueue.add(jsonRequest);
	}
	
	/****************************************************************
	 * load article
	 ****************************************************************/
	private void loadArticle() {
		// Called only from reload, which has already set isRequesting, so the dismissProgress at
		// the end of this request reopens reload.
		progressDialog = ProgressDialog.show(getContext(),
				getString(R.string.system_in_progress),
				getString(R.string.system_in_request) + "\n" + getString(R.string.waiting));
		
		String request_url = UniversityStore.getInstance(getContext()).getUniversityUrl();
		request_url = request_url + "/sacApp2/qnaContents.do";
		StringRequest jsonRequest = new StringRequest(Request.Method.POST, request_url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);
					int result = json.optInt("result");	
					switch(result) {
					case 0:
						String value = json.optString("value");
						
						if(TextUtils.isEmpty(value)) {
							showMessage(QnaArticleFragment.this.getString(R.string.network_error));
							Toast.makeText(getContext(), QnaArticleFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
						}else{
							if("error.api.tokeninvalid".equalsIgnoreCase(value)
									|| "error.api.incorrect_phone".equalsIgnoreCase(value)){
								handleTokenInvalid();
							} else {
								String message = AppUtils.getErrorMessage(value, getContext());
								showMessage(message);
								Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
								AppLog.logDebug("[오류] QNA 글목록 통신 실패 , result : " + result + " msg : " + value.toString());
							}
						}
						
						break;
					case 1:
						// A success whose value is not a JSON object leaves the screen as it was.
						JSONObject valueObj = json.optJSONObject("value");
						if(valueObj != null)
							bindArticle(valueObj);
						break;
					}
					
				} catch(Exception e) {
					AppLog.logDebug("[오류] 글 보기 예외 발생 : " + e.getMessage());
					showMessage(QnaArticleFragment.this.getString(R.string.network_error));
				} finally {
					dismissProgress();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showMessage(QnaArticleFragment.this.getString(R.string.network_error));
				Toast.makeText(getContext(), QnaArticleFragment.this.getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				dismissProgress();
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", UserStore.getInstance(QnaArticleFragment.this.getContext()).getEncryptedToken());
				params.put("hmac", AppUtils.getHmac());
				// Articles are always requested from the qna board type, whatever the article item
				// holds.
				params.put("bbsType", "qna");
				params.put("bbsNo", String.valueOf(article.bbsNo));				//등록한 글의 고유번호를 보내준다.
				params.put("locale", AppUtils.getLocale(QnaArticleFragment.this.getContext()));
				return params;
			}
		};
		jsonRequest.setRetryPolicy(retryPolicy);
		requestQueue.add(jsonRequest);
		
	}
	/****************************************************************
	 * bind article
	 * @param json
	 ****************************************************************/
	private void bindArticle(JSONObject json) {
		// Clearing first keeps a reload from stacking a second copy of every reply.
		this.replyContainer.removeAllViews();
		
		this.bbsNoView.setText(json.optString("bbs_no"));
		this.titleView.setText(json.optString("bbs_title"));
		this.writerNameView.setText(json.optString("write_user_nm"));
		String noticeFlag = json.optString("notice_yn");
		// The notice tag shows only for Y in either case; any other value blanks the field.
		if(TextUtils.isEmpty(noticeFlag) == false && noticeFlag.equalsIgnoreCase("Y"))
			this.noticeView.setText(getString(R.string.qna_article_notice_tag));
		else
			this.noticeView.setText("");
		this.contentsView.setText(json.optString("bbs_contents"));
		
		String writeDate = json.optString("write_date");
		// The date must be a digit-only string in the yyyyMMddHHmmss form; it is reshown with
		// dashes and colons, and anything else leaves the field blank.
		if(!TextUtils.isEmpty(writeDate) && TextUtils.isDigitsOnly(writeDate)) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			try {
				Date writeDateT = sdf.parse(writeDate);
				sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
				String writeDateStr = sdf.format(writeDateT);
				this.writeDateView.setText(writeDateStr);
			} catch(Exception e) {
				this.writeDateView.setText("");
			}
		} else
			this.writeDateView.setText("");
		
		// The label is reset before the count is appended, so repeated binds do not accumulate
		// counts.
		this.replyCountLabelView.setText(getString(R.string.qna_article_reply_label));
		
		/****************************************************************
		 * add replies
		 *****************************************************************/
		JSONArray replyArray = null;
		try {
			// Without reply_data the label shows no count and no reply views are added.
			replyArray = json.optJSONArray("reply_data");
			// optInt gives 0 when bbs_no is missing or not numeric, and that 0 is stored on every
			// reply item.
			int articleBbsNo = json.optInt("bbs_no");
			if(replyArray != null) {
				// The count is the raw array length, so every returned entry counts, whatever its
				// delete_yn says; three entries give the label followed by " (3)".
				this.replyCountLabelView.append(" (" + String.valueOf(replyArray.length()) + ")");
				addReplies(replyArray, articleBbsNo);
			}
		} catch(Exception e) {
			AppLog.logDebug("failed to parse reply_data");
		}
	}
	/****************************************************************
	 * add replies to view
	 * @param replies replies JSONArray
	 *****************************************************************/
	private void addReplies(JSONArray replies, int bbsNo) {
		// Every reply is parsed before any view is made, so a parse failure adds no reply views at
		// all.
		ArrayList<ReplyItem> replyList = new ArrayList<ReplyItem>();
		try {
			/****************************************************************
			 * add parsed reply to list
			 *****************************************************************/
			for(int i = 0; i < replies.length(); i++) {
				ReplyItem reply = new ReplyItem();
				reply.bbsNo = bbsNo;
				reply.replyNo = replies.getJSONObject(i).optInt("reply_no");
				// A missing parent_reply_no becomes -1, which sortReplies treats as a top-level
				// reply.
				reply.parentReplyNo = replies.getJSONObject(i).optInt("parent_reply_no", -1);
				reply.replyContents = replies.getJSONObject(i).optString("reply_contents");
				reply.deleteYn = replies.getJSONObject(i).optString("delete_yn");
				reply.writeUserName = replies.getJSONObject(i).optString("reply_write_user_nm");
				reply.writeDate = replies.getJSONObject(i).optString("reply_write_date");
				reply.userNo = replies.getJSONObject(i).optString("user_no");
				replyList.add(reply);
			}
			/****************************************************************
			 * sort replies
			 *****************************************************************/
			ArrayList<ReplyItem> sortedReplyArray = sortReplies(replyList);
			
			/****************************************************************
			 * create reply custom views
			 *****************************************************************/
			for(int i = 0; i < sortedReplyArray.size(); i++) {
				// Views are added in the order sortReplies returns, which puts each reply below
				// its parent.
				ReplyRowCustomView replyView = new ReplyRowCustomView(getContext(), sortedReplyArray.get(i));
				// Each row action is passed to the matching request method, which reloads the
				// article when the user confirms the success dialog.
				replyView.setOnReplyEventListener(new ReplyRowCustomView.OnReplyEventListener() {
					@Override
					public void addReReply(String bbsType, String bbsNo, String replyNo,
							String replyContents) {
						
						/****************************************************************
						 * 이 게시물에 대한 새로운 댓글을 서버에 등록한다.
						 *****************************************************************/
						sendReply(bbsType, bbsNo, replyNo, replyContents);
					}

					@Override
					public void updateReply(String bbsType, String bbsNo,
							String replyNo, String replyContents) {
						
						/****************************************************************
						 * 이 게시물에 있는 리플을 수정한다.
						 *****************************************************************/
						modifyReply(bbsType, bbsNo, replyNo, replyContents);
						
					}

					@Override
					public void deleteReply(String bbsType, String bbsNo,
							String replyNo) {
						
						/****************************************************************
						 * 이 게시물에 있는 리플을 삭제한다.
						 *****************************************************************/
						QnaArticleFragment.this.deleteReply(bbsType, bbsNo, replyNo);
						
					}
				});
				this.replyContainer.addView(replyView);
			}
		} catch(Exception e) {
			// A failure while building views keeps the rows already added to the container.
			AppLog.logDebug("failed to make reply data : " + e.getMessage());
		}
	}
	/****************************************************************
	 * sort replies
	 * @param replies
	 * @return
	 *****************************************************************/
	private ArrayList<ReplyItem> sortReplies(ArrayList<ReplyItem> replies) {
		
		@SuppressWarnings("unchecked")
		ArrayList<ReplyItem> sortedReplyArray = new ArrayList<ReplyItem>();

		if(replies != null && replies.size() > 0) {
			/****************************************************************
			 * sort by reply_no
			 *****************************************************************/
			sortByReplyNo(replies);
			sortByWriteDate(replies);
			/****************************************************************
			 * sort by structure
			 *****************************************************************/
			int rl = replies.size();		// remaining list
			// A reply whose parent is never placed can never move, so passes repeat until this
			// limit runs out and that reply is left out of the result.
			int safeLoop = 1000;			// for safety
			// Example with date order [A root, B under A, C root, D under B]: A is appended, B
			// goes after A, C is appended, and D goes after B before C, giving [A, B, D, C].
			while(rl > 0 && safeLoop > 0) {
				--safeLoop;
				int i = 0;
				while(i < replies.size()) {
					boolean moved = false;
					// Replies are scanned in ascending write-date order, and a child is inserted
					// after its parent's replies placed so far, so siblings keep that order.
					// Example: parent 10 with children 11 (older) and 12 (newer)
					// gives [10, 11] and then [10, 11, 12].
					int prn = replies.get(i).parentReplyNo;		// parent_reply_no
					if(prn != -1) {
						for(int k = 0; k < sortedReplyArray.size(); k++) {
							int rn = sortedReplyArray.get(k).replyNo;			// reply_no
							if(rn == replies.get(i).parentReplyNo) {
								replies.get(i).depth = sortedReplyArray.get(k).depth + 1;
								// end moves past every deeper entry that follows the parent, which
								// is the end of the parent's subtree so far.
								int end = k + 1;
								while(end < sortedReplyArray.size() && sortedReplyArray.get(end).depth > sortedReplyArray.get(k).depth)
									end++;
								// When the parent is the last entry, end already equals the size,
								// so both branches append at the end.
								if((k+1) < sortedReplyArray.size()) {
									sortedReplyArray.add(end, replies.get(i));
								} else {
									sortedReplyArray.add(replies.get(i));
								}
								replies.remove(i);
								// rl tracks the remaining count so the outer loop stops once every
								// reply is placed.
								rl = replies.size();
								moved = true;
								break;
							}
						}
					} else {
						// Roots are appended in the order they are met and start at depth 0.
						replies.get(i).depth = 0;
						sortedReplyArray.add(replies.get(i));
						replies.remove(i);
						rl = replies.size();
						moved = true;
					}
					// after every move, scan again from the first remaining reply
					i = moved ? 0 : i + 1;
				}
			}
		}
		return sortedReplyArray;
	}
	/**
	 * 리플번호가 높은 시점으로 sort
	 * @param replies sort 할 List
	 */
	private void sortByReplyNo(ArrayList<ReplyItem> replies) {
		// Empty or null input is left unchanged.
		if(replies == null || replies.size() == 0) {
			return;
		}
		
		Collections.sort(replies, new Comparator<ReplyItem>() {
			@Override
			public int compare(ReplyItem i1, ReplyItem i2) {
				int comp = 0;
				try {
					//--Descending compare
					comp = (i1.replyNo < i2.replyNo) ? 1 : (i2.replyNo < i1.replyNo) ? -1 : 0;
				}catch(Exception e) {
					AppLog.logDebug("list sort with reply_no compare failed : " + e.getMessage());
				}
				return comp;
			}
		});
	}
	
	/**
	 * 작성시간 순으로 sort
	 * @param replies sort 할 List
	 */
	private void sortByWriteDate(ArrayList<ReplyItem> replies){

		if(replies == null || replies.size() == 0) {
			return;
		}
		
		Collections.sort(replies, new Comparator<ReplyItem>() {
			@Override
			public int compare(ReplyItem i1, ReplyItem i2) {
				
				int comp = 0;
				try {
					// A new formatter is made on every comparison, so no shared formatter state
					// lives between calls.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");	
					Date oldDate = sdf.parse(i1.writeDate);
					Date newDate = sdf.parse(i2.writeDate);

					// Earlier dates sort first; equal dates, or a date that fails to parse,
					// compare as 0 and keep the earlier order.
					comp = (oldDate.before(newDate)) ? -1 : (newDate.before(oldDate)) ? 1 : 0;

				}catch(Exception e) {
					AppLog.logDebug("[오류] 리플 아이템 날짜순 정렬 실패 : " + e.getMessage());
				}
				return comp;
			}
		});
	}

	
	private void sortByDateWithinLevel(ArrayList<ReplyItem> replyTree){
		if(replyTree == null || replyTree.size() == 0) {
			return;
		}
		
		Collections.sort(replyTree, new Comparator() {
			@Override
			public int compare(Object arg0, Object arg1) {
				return compareWriteDateWithinLevel((ReplyItem)arg0, (ReplyItem)arg1);
			}
			
			public int compareWriteDateWithinLevel(ReplyItem i1, ReplyItem i2) {
				int comp = 0;
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

				if(i1.depth == i2.depth) {
					try {							
						/**
						 * 같은 레벨일 경우, 작성시간 순으로 sort
						 * */
						Date oldDate = sdf.parse(i1.writeDate);
						Date newDate = sdf.parse(i2.writeDate);

						comp = (oldDate.before(newDate)) ? -1 : (newDate.before(oldDate)) ? 1 : 0;

					}catch(Exception e) {
						AppLog.logDebug("[오류] 리플 아이템 날짜순 정렬 실패 : " + e.getMessage());
					}
				}

				return comp;
			}
		});

	}
	
	/****************************************************************
	 * dismiss progress
	 ****************************************************************/
	private void dismissProgress() {
		// handleTokenInvalid and the finally block can both call this for one response, and the
		// isShowing check makes the second call leave the dialog alone.
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		
		// Every request path ends here, so this reopens reload() for the next load.
		isRequesting = false;
	}
	/****************************************************************
	 * reload
	 ****************************************************************/
	public void reload() {
		// A reload asked for while a request is still marked running is dropped, not queued.
		if(!isRequesting) {
			isRequesting = true;
			// The soft keyboard is hidden first, so after sending or editing a reply the refreshed
			// article is not covered.
			View focus = getActivity().getCurrentFocus();
			if(focus != null) {
				InputMethodManager inputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
			}
			loadArticle();
		}
	}
	/*----------------------------------------------------------------------------
	 *
	 *토큰이 만료되어 자동으로 로그아웃 처리
	 *
	 -----------------------------------------------------------------------------*/
	private void handleTokenInvalid() {
		// The message and dialog dismissal come before the stores are cleared and the activity
		// closes.
		showMessage(getString(R.string.error_api_tokeninvalid));
		dismissProgress();

		// Clearing the user store removes the token that every request sends.
		UserStore.getInstance(getContext()).clear();
		SettingsStore.getInstance(getContext()).setLastUpdateDate(null);

		Intent nIntent = new Intent(getContext(), RegistStudActivity.class);
		// NEW_TASK together with CLEAR_TASK removes the current task's activities, so Back cannot
		// return to this screen.
		nIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(nIntent);
		// Finishing also ends this fragment.
		getActivity().finish();
	}
}

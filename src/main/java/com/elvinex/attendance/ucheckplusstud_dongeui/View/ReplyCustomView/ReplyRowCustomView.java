package com.elvinex.attendance.ucheckplusstud_dongeui.View.ReplyCustomView;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvinex.attendance.ucheckplusstud_dongeui.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.AppLog;
import unnamed.ReplyItem;
import unnamed.UserStore;

/**
 * Define qna reply list cell custom view class
 * 질문 글 답글 리스트 아이템 커스텀 뷰 정의 클래스
 */

public class ReplyRowCustomView extends LinearLayout
{
    //게시판 타입 (질문 게시판)
    private final String boardType = "qna";

    //Define qna reply data item (답글 데이터 객체)
    private ReplyItem     replyData;

    //Define for custom view reply event callback (답글 이벤트 콜백 인터페이스)
    private OnReplyEventListener replyListener;

    //Outer connection interface callback definition code
    // - String : 게시판 타입 (qna)
    // - String : 글번호
    // - String : 리플번호
    // - String : 내용
    public interface OnReplyEventListener
    {
        /**
         * The article and reply numbers arrive as decimal strings made from replyData. boardType
         * is always "qna".
         */
        public void deleteReply(String boardType, String articleNo, String replyNo);
        /**
         * parentReplyNo is empty when the parent reply number is -1.
         */
        public void addReReply(String boardType, String articleNo, String parentReplyNo, String content);
        public void updateReply(String boardType, String articleNo, String replyNo, String content);
    }

    //Define qna reply row cell views (리스트 아이템 컨트롤 선언)
    private ImageView arrowImage;
    private TextView   replyNoView;
    private TextView   userNameView;
    private TextView   dateView;
    private EditText contentsEdit;
    private TextView reReplyToggleView;
    private TextView modifyToggleView;
    private TextView deleteToggleView;
    private Button contentsModifyButton;
    private LinearLayout reReplyHiddenBlock;
    private EditText reReplyEdit;
    private Button reReplySendButton;

    //Define variable toggle reply & modify mode (리플 쓰기 모드 토글)
    private boolean modifying = false;
    private boolean reReplying = false;

    public ReplyRowCustomView(Context context, ReplyItem replyData)
    {
        super(context);
        this.replyData = replyData;
        // replyData must be assigned before setupView, which reads it to build and bind the row.
        setupView();
    }

    /**
     * This constructor and the next one, used for inflation from XML, never call setupView. The
     * row then stays empty, with no child views or click handlers.
     */
    public ReplyRowCustomView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ReplyRowCustomView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    //Add qna reply event listener or interface function
    public void setOnReplyEventListener(OnReplyEventListener listener)
    {
        // Click handlers read the listener when clicked, so it may be set after construction.
        // Replacing it changes which listener later clicks call.
        this.replyListener = listener;
    }

    //Setup custom view controls (Add reply list child views)
    // - 자식 뷰 추가
    private void setupView()
    {
        //Reply data item null check
        // - 답글이 null?
        if(replyData == null)
        {
            // With null data the view gets no children, and its fields stay null.
            AppLog.logDebug("qna reply data item is null");
            return;
        }

        //Inflate qna reply row item layout to custom view (답글 아이템 레이아웃 붙임)
        View replyRowCell = LayoutInflater.from(getContext()).inflate(R.layout.qna_reply_row_cell, null);
        bindViews(replyRowCell); //설정된 데이터 화면에 반영
        // The row is added only after its layout params and data are set.
        this.addView(replyRowCell); //커스텀 뷰에 추가
    }

    //Define bindViews for reply parameter (화면에 데이터 반영하는 함수 - 리플 레이아웃 설정 + 아이템 할당)
    // - 리플 레이아웃
    private void bindViews(View replyRowPack)
    {
        //Define qna reply cell layout param (레이아웃 설정)
        LinearLayout.LayoutParams replyLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        // Rows with depth 0 or 1 keep no left margin. Deeper rows are indented 14dp per level,
        // counted from zero, so depth 2 gives 28dp and depth 3 gives 42dp, converted to pixels for
        // the screen density.
        if(replyData.depth > 1) //깊이가 1보다 크면
        {
            //깊이만큼 왼쪽 여백을 설정함
            int leftMargin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getContext().getResources().getDisplayMetrics()) * replyData.depth);
            replyLayoutParams.leftMargin = leftMargin;
        }
        replyRowPack.setLayoutParams(replyLayoutParams);

        //Define views initialization (뷰 아이템 할당)
        arrowImage = (ImageView)replyRowPack.findViewById(R.id.rna_reply_arrow_iv);
        replyNoView = (TextView) replyRowPack.findViewById(R.id.qna_reply_no_tv);
        dateView = (TextView)replyRowPack.findViewById(R.id.qna_reply_date_tv);
        userNameView = (TextView)replyRowPack.findViewById(R.id.qna_reply_user_nm_tv);
        reReplyToggleView = (TextView)replyRowPack.findViewById(R.id.qna_reply_re_reply_btn_tv);
        modifyToggleView = (TextView)replyRowPack.findViewById(R.id.qna_reply_modify_btn_tv);
        deleteToggleView = (TextView)replyRowPack.findViewById(R.id.qna_reply_delete_btn_tv);
        contentsEdit = (EditText)replyRowPack.findViewById(R.id.qna_reply_contents_et);
        reReplyEdit = (EditText)replyRowPack.findViewById(R.id.qna_reply_re_reply_et);
        contentsModifyButton = (Button)replyRowPack.findViewById(R.id.qna_reply_contents_modify_btn);
        reReplySendButton = (Button)replyRowPack.findViewById(R.id.qna_reply_re_reply_send_btn);
        reReplyHiddenBlock = (LinearLayout) replyRowPack.findViewById(R.id.qna_reply_re_reply_hidden_block_ll);

        //Define views binding data
        bindData();
    }

    /**
     * 화면 데이터 반영
     * - 값 설정 + 이벤트 설정
     */
    private void bindData()
    {
        //Define qna reply row cell views setting value and design (답글 데이터 설정)
        replyNoView.setText(String.valueOf(replyData.replyNo));
        userNameView.setText(replyData.writeUserName);
        // Content is shown only when deleteYn is "N", in any case. A null, empty or any other
        // value shows the deleted-reply text in light gray instead.
        if(!TextUtils.isEmpty(replyData.deleteYn) && replyData.deleteYn.equalsIgnoreCase("N"))
        {
            contentsEdit.setText(replyData.replyContents);
            contentsEdit.setTextColor(getResources().getColor(R.color.titleText));
        }
        else
        {
            contentsEdit.setText(getContext().getString(R.string.qna_article_reply_is_deleted));
            contentsEdit.setTextColor(getResources().getColor(R.color.lightgray));
        }

        //Define reply row cell write date format (날짜 설정)
        if(!TextUtils.isEmpty(replyData.writeDate) && TextUtils.isDigitsOnly(replyData.writeDate))
        {
            // writeDate must be all digits in the 14-digit yyyyMMddHHmmss form. Other lengths or
            // non-digit strings leave the date blank.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            try
            {
                Date parserDate = format.parse(replyData.writeDate);
                // The same formatter is switched to the display pattern only after parsing, so the
                // parse always uses the compact input pattern.
                format.applyPattern("yyyy-MM-dd HH:mm:ss");

                this.dateView.setText(format.format(parserDate)); //날짜 포맷 설정
            }
            catch(Exception e)
            {
                this.dateView.setText("");
                //set blank & debug message
                AppLog.logDebug("failed to parse reply write date");
            }
        }
        else
        {
            this.dateView.setText("");
        }

        //Define arrow image visible
        if(replyData.depth < 1) //깊이가 1 미만이면 -> 이미지 숨김
        {
            // Depth below 1 hides the arrow. Any reply at depth 1 or more shows it, including
            // depth 1, which has no indent.
            arrowImage.setVisibility(View.GONE);
        }
        else //깊이가 1 이상이면 -> 이미지 보임
        {
            arrowImage.setVisibility(View.VISIBLE);
        }

        //재답글 버튼 클릭 이벤트
        reReplyToggleView.setOnClickListener(new OnClickListener()
        {
            //답변 아이템이 지워졌으면 작동 x -> 토스트만 작동
            @Override
            public void onClick(View v)
            {
                AppLog.logDebug("mQnaReplyDataItem.delete_yn : " + replyData.deleteYn);

                //삭제 여부가 없거나 리플이 지워졌다면
                if(TextUtils.isEmpty(replyData.deleteYn) || replyData.deleteYn.equalsIgnoreCase("Y"))
                {
                    Toast.makeText(getContext(), getContext().getString(R.string.qna_article_reply_cannot_reply_deleted_reply), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // The toggle flips on every allowed click. The button label and the hidden
                    // input block follow the new state.
                    reReplying = !reReplying; //재답글 모드 토글 (버튼 클릭시)
                    if(reReplying) //재답글 쓰기 모드가 켜졌으면
                    {
                        AppLog.logError("리플 쓰기 모드 켜짐");
                        reReplyToggleView.setText(getContext().getString(R.string.qna_article_re_reply_btn_cancel_tag)); //취소 문구로 바꿔주기
                        reReplyHiddenBlock.setVisibility(View.VISIBLE);
                    }
                    else //재답글 쓰기 모드가 꺼졌으면
                    {
                        AppLog.logError("리플 쓰기 모드 꺼짐");
                        reReplyToggleView.setText(getContext().getString(R.string.qna_article_re_reply_btn_tag)); //답글 문구로 바꿔주기
                        reReplyHiddenBlock.setVisibility(View.GONE);
                    }
                }
            }
        });

        //수정하기 버튼 클릭 이벤트
        modifyToggleView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //삭제 여부가 없거나 리플이 지워졌다면
                if(TextUtils.isEmpty(replyData.deleteYn) || replyData.deleteYn.equalsIgnoreCase("Y"))
                {
                    Toast.makeText(getContext(), getContext().getString(R.string.qna_article_reply_cannot_modify_deleted_reply), Toast.LENGTH_SHORT).show();
                }
                else //안지워졌다면
                {
                    //Check own reply or not (로그인 사용자와 리플 작성자가 같은지)
                    boolean isOwnReply = (!TextUtils.isEmpty(UserStore.getInstance(getContext()).getSNumber()) && !TextUtils.isEmpty(replyData.userNo) && UserStore.getInstance(getContext()).getSNumber().equalsIgnoreCase(replyData.userNo));
                    if(!isOwnReply) //작성자 본인이 아닌경우 -> 리플 수정 + 삭제를 할 수 없도록 만듬
                    {
                        Toast.makeText(getContext(), getContext().getString(R.string.qna_article_reply_cannot_modify_not_own_article), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Ownership is checked before the toggle, so a user who is not the owner never
                    // enters modify mode.
                    modifying = !modifying; //수정 모드 토글 (버튼 클릭시)
                    if(modifying) //수정 모드가 켜졌으면
                    {
                        AppLog.logError("리플 수정 모드 켜짐");
                        modifyToggleView.setText(getContext().getString(R.string.qna_article_reply_modify_btn_cancel_tag)); //취소 문구로 바꿔주기
                        // The content field is editable only while modify mode is on. Turning the
                        // mode off disables it again.
                        contentsEdit.setEnabled(true);
                        contentsModifyButton.setVisibility(View.VISIBLE);
                        contentsEdit.requestFocus();
                        // This second focus request lets the field take focus while the device is
                        // in touch mode.
                        contentsEdit.requestFocusFromTouch();
                    }
                    else //수정 모드가 꺼졌으면
                    {
                        AppLog.logError("리플 수정 모드 꺼짐");
                        modifyToggleView.setText(getContext().getString(R.string.qna_article_reply_modify_btn_tag));
                        contentsEdit.setEnabled(false);
                        contentsModifyButton.setVisibility(View.GONE);
                    }
                }
            }
        });

        //리플 보내기 버튼 클릭 이벤트
        reReplySendButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //리스너가 있다면
                if(replyListener != null)
                {
                    // The text is read once, before the dialog opens. This final copy is what
                    // addReReply receives, even though the field is cleared on confirm.
                    final String replyText = reReplyEdit.getText().toString(); //에딧 텍스트 값 변수 설정
                    // TextUtils.isEmpty rejects only null or zero-length text, so whitespace-only
                    // input is still sent.
                    if(TextUtils.isEmpty(replyText)) //텍스트가 없다면 -> 토스트 작동
                    {
                        Toast.makeText(getContext(), getContext().getString(R.string.qna_article_write_input_text), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else //글이 있다면
                    {
                    //Confirm re-reply write (재답글 쓰기 확인 창)
                    AlertDialog.Builder alarmBuilder = new AlertDialog.Builder(getContext());
                    alarmBuilder.setTitle(getContext().getString(R.string.dialog_tag));
                    alarmBuilder.setMessage(getContext().getString(R.string.qna_article_reply_confirm_new_re_reply));
                    // The dialog cannot be dismissed with back or an outside tap, so the user must
                    // pick confirm or cancel.
                    alarmBuilder.setCancelable(false);
                    alarmBuilder.setPositiveButton(getContext().getString(R.string.confirm_btn), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) //확인 버튼 이벤트
                        {
                            //Define parent reply no (부모 리플 번호 저장)
                            String parentReplyNo = (replyData.replyNo == -1) ? "" : String.valueOf(replyData.replyNo);

                            //Init text & hide keyboard (입력창 비우기, 키보드 숨기기)
                            reReplyEdit.setText("");
                            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(reReplyEdit.getWindowToken(), 0);

                            //Execute add re-reply
                            replyListener.addReReply(boardType, String.valueOf(replyData.bbsNo), parentReplyNo, replyText);
                            }
                        });
                        // A null listener makes cancel just close the dialog without sending
                        // anything.
                        alarmBuilder.setNegativeButton(getContext().getString(R.string.cancel_btn), null);
                        alarmBuilder.show();
                    }
                }
            }
        });

        //수정 보내기 버튼 클릭 이벤트
        contentsModifyButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //리스너가 있다면
                if(replyListener != null)
                {
                    final String contents = contentsEdit.getText().toString(); //에딧 텍스트 값 변수 설정
                    if(TextUtils.isEmpty(contents)) //텍스트가 없다면 -> 토스트 작동
                    {
                        Toast.makeText(getContext(), getContext().getString(R.string.qna_article_write_input_text), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    else //글이 있다면
                    {
                        //Confirm reply modify (리플 수정 확인 창)
                        AlertDialog.Builder alarmBuilder = new AlertDialog.Builder(getContext());
                        alarmBuilder.setTitle(getContext().getString(R.string.dialog_tag));
                        alarmBuilder.setMessage(getContext().getString(R.string.qna_article_reply_confirm_modify_reply));
                        alarmBuilder.setCancelable(false);
                        alarmBuilder.setPositiveButton(getContext().getString(R.string.confirm_btn), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) //확인 버튼 이벤트
                            {
                                //Init text & hide keyboard (입력창 비우기, 키보드 숨기기)
                                contentsEdit.setText("");
                                ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(contentsEdit.getWindowToken(), 0);

                                //Execute update reply event
                                replyListener.updateReply(boardType, String.valueOf(replyData.bbsNo), String.valueOf(replyData.replyNo), contents);
                            }
                        });
                        alarmBuilder.setNegativeButton(getContext().getString(R.string.cancel_btn), null);
                        alarmBuilder.show();
                    }
                }
            }
        });

        //삭제하기 버튼 클릭 이벤트
        deleteToggleView.setOnClickListener(new OnClickListener()
        {
            //답글 삭제
            @Override
            public void onClick(View v)
            {
                //리플이 안지워졌다면
                if(!TextUtils.isEmpty(replyData.deleteYn) && !replyData.deleteYn.equalsIgnoreCase("Y"))
                {
                    // With no listener set, a delete click on a live reply does nothing and shows
                    // no toast.
                    if(replyListener != null) //리스너가 있는 경우
                    {
                        //Check own reply or not (로그인 사용자와 리플 작성자가 같은지)
                        boolean isOwnReply = (!TextUtils.isEmpty(UserStore.getInstance(getContext()).getSNumber()) && !TextUtils.isEmpty(replyData.userNo) && UserStore.getInstance(getContext()).getSNumber().equalsIgnoreCase(replyData.userNo));
                        if(!isOwnReply) //작성자 본인이 아닌경우 -> 리플 수정 + 삭제를 할 수 없도록 만듬
                        {
                            Toast.makeText(getContext(), getContext().getString(R.string.qna_article_reply_cannot_delete_not_own_article), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        //삭제하기 확인창
                        AlertDialog.Builder alarmBuilder = new AlertDialog.Builder(getContext());
                        alarmBuilder.setTitle(getContext().getString(R.string.dialog_tag)); //제목 설정
                        alarmBuilder.setMessage(getContext().getString(R.string.qna_article_reply_confirm_delete_reply)); //메시지 설정
                        alarmBuilder.setCancelable(false); //false인 경우 -> cancel x, true인 경우 -> cancel event 발생
                        alarmBuilder.setPositiveButton(getContext().getString(R.string.confirm_btn), new DialogInterface.OnClickListener() //확인버튼 -> 삭제
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                replyListener.deleteReply(boardType, String.valueOf(replyData.bbsNo), String.valueOf(replyData.replyNo));
                            }
                        });
                        alarmBuilder.setNegativeButton(getContext().getString(R.string.cancel_btn), null); //취소 버튼
                        alarmBuilder.show(); //다이얼로그 표시
                    }
                }
                else //삭제된 리플이라면
                {
                    // A null or empty deleteYn also counts as already deleted here.
                    Toast.makeText(getContext(), getContext().getString(R.string.qna_article_reply_already_deleted), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}

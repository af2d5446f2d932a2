/*
 * Displays one conversation as a row in a RecyclerView list. The constructor looks up the row's
 * child views once and registers the holder as click listener for the avatar and the whole row.
 * bindMessage refills every view from a TalkChat each time the row is reused, so it must set each
 * view's visibility explicitly. It shows the last message preview, delivery icon, time or date,
 * unread count, a typing indicator that overrides the preview, and selection and favorite markers
 * taken from the adapter. onClick reads the adapter's list at the holder's current position to
 * open a profile dialog or the chat screen.
 */
package com.br.tallania.widget.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.br.tallania.ChatActivity;
import com.br.tallania.MainActivity;
import com.br.tallania.MyApplication;
import com.br.tallania.R;
import com.br.tallania.controller.TypingController;
import com.br.tallania.dialog.DialogProfile;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.MessageType;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.PicassoBigCache;
import com.br.tallania.util.RoundImageTransformation;
import com.br.tallania.util.SerialUtils;
import com.squareup.picasso.Callback;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.text.DateFormat;
import java.util.Calendar;

public class TalkChatHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TalksAdapter adapter;
    public String imagePath;
    /**
     * Shared by all holders and built by the first constructor call from the application context,
     * so the format follows the device's time and date settings.
     */
    private static DateFormat timeFormat;
    private static DateFormat dateFormat;
    public ImageView imgProfile;
    public ImageView imgChatBlock;
    public TextView title;
    public EmojiconTextView subTitle;
    public ImageView imgTypeContent;
    public TextView time,newMsg;
    public ImageView imgSend;
    public LinearLayout talkSelected;
    public LinearLayout talkFavorite;

    public TalkChatHolder(View v,TalksAdapter adapter) {
        super(v);
        this.adapter = adapter;
        imgProfile = (ImageView) v.findViewById(R.id.roundedImageView);
        imgChatBlock = (ImageView) v.findViewById(R.id.blockChatImg);
        title = (TextView) v.findViewById(R.id.textViewTitulo);
        subTitle = (EmojiconTextView) v.findViewById(R.id.textViewSubTitulo);
        time = (TextView) v.findViewById(R.id.textViewTime);
        newMsg = (TextView) v.findViewById(R.id.textViewNewMsg);
        imgSend = (ImageView) v.findViewById(R.id.imgEnvio);
        imgTypeContent = (ImageView) v.findViewById(R.id.imgTypeContent);
        talkSelected = (LinearLayout) v.findViewById(R.id.talkSelected);
        talkFavorite = (LinearLayout) v.findViewById(R.id.talkFavorite);
        // Only timeFormat is tested, but both formats are assigned together here, so dateFormat is
        // set whenever timeFormat is.
        if (timeFormat == null) {
            timeFormat = android.text.format.DateFormat
                    .getTimeFormat(MyApplication.getAppContext());
            dateFormat = android.text.format.DateFormat
                    .getDateFormat(MyApplication.getAppContext());
        }
        imgProfile.setOnClickListener(this);
        v.setOnClickListener(this);
    }

    public void bindMessage(final TalkChat talk) {
        // Recycled rows may still carry views hidden for a previous talk with no last message, so
        // they are shown again first and hidden later only where this talk needs it.
        subTitle.setVisibility(View.VISIBLE);
        time.setVisibility(View.VISIBLE);
        newMsg.setVisibility(View.VISIBLE);
        imagePath = talk.getImageProfileThumb();
        // A thumbnail URL is loaded rounded, with the default avatar as placeholder and error
        // image; the callbacks take no action.
        if (!AppUtils.isEmpty(talk.getImageProfileThumb())) {
            PicassoBigCache.getInstance().getPicassoBigCache().load(talk.getImageProfileThumb()).fit().transform(RoundImageTransformation.getInstance()).placeholder(R.drawable.default_avatar_round).error(R.drawable.default_avatar_round).into(imgProfile, new Callback() {

                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                }
            });


        } else {
            // Without a thumbnail the default avatar is loaded, so a recycled row does not keep
            // another contact's picture.
            PicassoBigCache.getInstance().getPicassoBigCache().load(R.drawable.default_avatar_round).fit().into(imgProfile);
        }

        // Shown again because the plain-text branch and the typing branch below hide it.
        imgTypeContent.setVisibility(View.VISIBLE);
        title.setText(talk.getNick());
        MessageChat last = talk.getLastMessage();
        if (last != null) {
            if (last.getType() == MessageType.IMAGE) {
                imgTypeContent.setImageResource(R.drawable.ic_camera_alt_black_24dp);
                subTitle.setText(MyApplication.getAppContext().getResources()
                        .getText(R.string.image));
            } else if (last.getType() == MessageType.AUDIO) {
                imgTypeContent.setImageResource(R.drawable.ic_mic_black_24dp);

                subTitle.setText(last.getMessage());
            } else {
                imgTypeContent.setVisibility(View.GONE);
                subTitle.setText(last.getMessage());

            }
            // Delivery icons appear only for the user's own messages; a status matching none of
            // the four checks leaves whatever image the view already had, and EXCLUDED hides the
            // icon.
            if (last.isMine()) {
                imgSend.setVisibility(View.VISIBLE);
                if (last.getStatus().equals(StatusType.SEND)) {
                    imgSend.setImageResource(R.drawable.ic_schedule_black_18dp);
                } else if (last.getStatus().equals(StatusType.SENT)) {
                    imgSend.setImageResource(R.drawable.ic_done_black_18dp);
                } else if (last.getStatus().equals(StatusType.OTHER_RECEIVED)) {
                    imgSend.setImageResource(R.drawable.ic_done_all_black_18dp);
                } else if (last.getStatus().equals(
                        StatusType.OTHER_VISUALIZED)) {
                    imgSend.setImageResource(R.drawable.ic_done_send_all_black_18dp);
                }
                if (last.getStatus().equals(StatusType.EXCLUDED)){
                    imgSend.setVisibility(View.GONE);
                }
            } else {
                imgSend.setVisibility(View.GONE);
            }
            if (last.getDateSent() != null) {
                int todayOfYear = Calendar.getInstance().get(
                        Calendar.DAY_OF_YEAR);
                Calendar sent = Calendar.getInstance();
                sent.setTime(last.getDateSent());
                int sentDayOfYear = sent.get(Calendar.DAY_OF_YEAR);
                // Both day of year and year must match, so a message sent on day 45 of last year,
                // viewed on day 45 of this year, shows a date rather than a time.
                if (todayOfYear == sentDayOfYear && Calendar.getInstance().get(Calendar.YEAR) == sent.get(Calendar.YEAR)) {
                    time.setText(timeFormat.format(last.getDateSent()));
                } else {
                    time.setText(dateFormat.format(last.getDateSent()));
                }
            } else {
                time.setText("");
            }
            long news = talk.getNews();
            // Zero or a negative count hides the badge; for example, 3 unread shows "3".
            if (news > 0) {
                newMsg.setText(String.valueOf(news));
                newMsg.setVisibility(View.VISIBLE);
            } else {
                newMsg.setVisibility(View.GONE);
            }
        } else {
            // With no last message the row shows only avatar and nick, plus any markers set below.
            subTitle.setVisibility(View.GONE);
            time.setVisibility(View.GONE);
            newMsg.setVisibility(View.GONE);
            imgSend.setVisibility(View.GONE);
            imgTypeContent.setVisibility(View.GONE);
        }
        // Typing status overrides the preview even when there is no last message. The else branch
        // restores the normal typeface and color because a recycled row may still be styled bold.
        if (TypingController.getInstance().isTyping(talk.getIdProfile())) {
            subTitle.setVisibility(View.VISIBLE);
            subTitle.setText(R.string.typing);
            subTitle.setTypeface(Typeface.DEFAULT_BOLD);
            subTitle.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(), R.color.colorTyping));
            imgSend.setVisibility(View.GONE);
            imgTypeContent.setVisibility(View.GONE);

        } else {
            subTitle.setTextColor(ContextCompat.getColor(MyApplication.getAppContext(),R.color.chatListColor));
            subTitle.setTypeface(Typeface.DEFAULT);
        }
        //mark selected talk
        int id = (int) talk.getId();
        // The talk id is narrowed to int to key the adapter's selection lookup, with false as the
        // default for ids never selected.
        if (adapter.getSelectedIds().get(id, false)) {
            talkSelected.setVisibility(View.VISIBLE);
        } else {
            talkSelected.setVisibility(View.GONE);
        }
        if (talk.isFavorite()) {
            talkFavorite.setVisibility(View.VISIBLE);
        } else {
            talkFavorite.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks do nothing while MainActivity's action-mode flag is set.
        if (!MainActivity.ON_ACTION_MODE) {
            int position = getAdapterPosition();
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the item is being
            // removed or the layout is pending, so such clicks are ignored.
            if (position >= 0) {
                if (view.getId() == R.id.roundedImageView) {
                    TalkChat clicked = adapter.getTalks().get(position);
                    DialogProfile alert = new DialogProfile(adapter.getActivity(), null, clicked);
                    alert.onCreateDialog();
                } else {
                    Intent i = new Intent(adapter.getActivity(), ChatActivity.class);
                    Bundle b = new Bundle();
                    // ChatActivity has to read the talk under the same "conversa" key.
                    b.putSerializable("conversa", SerialUtils.cloneObject(adapter.getTalks().get(position))); //passando objecto
                    i.putExtras(b); //Coloca tudo dentro do intent
                    adapter.getActivity().startActivity(i);
                }
            }
        }
    }
}

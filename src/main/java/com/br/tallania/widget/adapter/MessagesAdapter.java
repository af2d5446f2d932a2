/*
 * Binds a list of chat messages to one row each and turns taps on image rows into transfer
 * actions. bind() sets side, colour, text, time and status mark; bindImage() picks the picture
 * source and the state label from the message's url and its started and failed flags, and
 * onClick() reads the same flags to stop, resend, download or open full screen. The list is the
 * caller's own, so changes must go through add() or setMessages() for the view to be told.
 * onClick() changes a message's flags in place and refreshes its row before starting any task.
 */
package com.br.tallania.widget.adapter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.br.tallania.R;
import com.br.tallania.SingleTouchImageViewActivity;
import com.br.tallania.entity.MessageChat;
import com.br.tallania.entity.MessageTypeImage;
import com.br.tallania.entity.TalkChat;
import com.br.tallania.entity.type.StatusType;
import com.br.tallania.task.DownloadImagesTask;
import com.br.tallania.task.UploadImageMessageTask;
import com.br.tallania.util.AppUtils;
import com.br.tallania.util.PicassoBigCache;
import com.google.firebase.crash.FirebaseCrash;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;

/**
 * The messages of one chat. One row layout for both sides: mine go to the right with the status mark,
 * theirs to the left. Image rows show the picture and its transfer state (download, stop, retry).
 */
public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessageHolder> {

    private final Activity activity;
    private final TalkChat talk;
    /**
     * Not copied: add() appends to the caller's list, so the adapter and caller see the same
     * items.
     */
    private List<MessageChat> messages;
    private final DateFormat timeFormat;
    private final DateFormat dateFormat;

    public MessagesAdapter(Activity activity, TalkChat talk, List<MessageChat> messages) {
        this.activity = activity;
        this.talk = talk;
        this.messages = messages;
        // Both formats follow the device's locale and 12/24-hour setting as read once, when the
        // adapter is built.
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
        this.dateFormat = android.text.format.DateFormat.getDateFormat(activity);
    }

    public List<MessageChat> getMessages() {
        return messages;
    }

    /**
     * Replaces the whole list and rebinds every row.
     */
    public void setMessages(List<MessageChat> messages) {
        this.messages = messages;
        notifyDataSetChanged();
    }

    /**
     * Appends at the end and notifies only that position, so the new message appears as the last
     * row without rebinding the others.
     */
    public void add(MessageChat m) {
        messages.add(m);
        notifyItemInserted(messages.size() - 1);
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one view type: every message, mine or theirs, text or image, uses this row, and
        // bind() adjusts it.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_item, parent, false);
        return new MessageHolder(v);
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        holder.bind(messages.get(position));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * A received image whose url is still the remote one has not been downloaded yet.
     */
    private static boolean isRemote(String url) {
        // Urls starting with http, which includes https, count as remote; content:, file: and
        // plain paths count as local.
        return url != null && url.startsWith("http");
    }

    private static boolean isStarted(MessageTypeImage img) {
        // A transfer counts as running only while it is started and not failed, so the failed flag
        // wins over a stale started flag.
        return img.isStarted() && !img.isFailed();
    }

    /**
     * My own image that is still SEND without a running upload was interrupted (e.g. the app was
     * closed): it is shown as failed, so a tap sends it again.
     */
    private static boolean isFailed(MessageTypeImage img) {
        return img.isFailed() || (img.isMine() && StatusType.SEND.equals(img.getStatus())
                && !img.isStarted() && !UploadImageMessageTask.uploads.containsKey(img.getId()));
    }

    public class MessageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        LinearLayout row;
        LinearLayout bubble;
        View imageFrame;
        ImageView image;
        ProgressBar progress;
        TextView imageState;
        TextView text;
        TextView time;
        ImageView status;

        MessageHolder(View v) {
            super(v);
            row = (LinearLayout) v;
            bubble = (LinearLayout) v.findViewById(R.id.chat_bubble);
            imageFrame = v.findViewById(R.id.chat_image_frame);
            image = (ImageView) v.findViewById(R.id.chat_image);
            progress = (ProgressBar) v.findViewById(R.id.chat_progress);
            imageState = (TextView) v.findViewById(R.id.chat_image_state);
            text = (TextView) v.findViewById(R.id.chat_text);
            time = (TextView) v.findViewById(R.id.chat_time);
            status = (ImageView) v.findViewById(R.id.chat_status);
            // Only the image frame listens for taps, so tapping a text row does nothing.
            imageFrame.setOnClickListener(this);
        }

        void bind(MessageChat m) {
            // Every visible attribute is set on each bind, because a recycled row still shows the
            // state of the message it held before.
            row.setGravity(m.isMine() ? Gravity.END : Gravity.START);
            bubble.setBackgroundColor(ContextCompat.getColor(activity,
                    m.isMine() ? R.color.chat_bubble_mine : R.color.chat_bubble_theirs));

            // An image message with text shows both the picture and the text below, since the text
            // check that follows runs for every message.
            if (m instanceof MessageTypeImage) {
                imageFrame.setVisibility(View.VISIBLE);
                bindImage((MessageTypeImage) m);
            } else {
                imageFrame.setVisibility(View.GONE);
            }

            // Empty or blank text hides the text view, as for an image message without a caption.
            if (AppUtils.isEmpty(m.getMessage())) {
                text.setVisibility(View.GONE);
            } else {
                text.setVisibility(View.VISIBLE);
                text.setText(m.getMessage());
            }

            if (m.getDateSent() != null) {
                Calendar sent = Calendar.getInstance();
                sent.setTime(m.getDateSent());
                // Day of year alone would match the same date in an earlier year, so the year is
                // compared as well.
                Calendar now = Calendar.getInstance();
                // Today only the time, earlier days the date too.
                if (sent.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                        && sent.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)) {
                    time.setText(timeFormat.format(m.getDateSent()));
                } else {
                    time.setText(dateFormat.format(m.getDateSent()) + " " + timeFormat.format(m.getDateSent()));
                }
            } else {
                // Cleared so that a recycled row doesn't show another message's time.
                time.setText("");
            }

            // Hidden first, so messages that are theirs or have no status show no mark, even in a
            // recycled row.
            status.setVisibility(View.GONE);
            if (m.isMine() && m.getStatus() != null) {
                status.setVisibility(View.VISIBLE);
                // SEND, SENT, OTHER_RECEIVED and OTHER_VISUALIZED each get their own drawable;
                // EXCLUDED falls to the last branch and hides the mark.
                if (m.getStatus().equals(StatusType.SEND)) {
                    status.setImageResource(R.drawable.ic_schedule_black_18dp);
                } else if (m.getStatus().equals(StatusType.SENT)) {
                    status.setImageResource(R.drawable.ic_done_black_18dp);
                } else if (m.getStatus().equals(StatusType.OTHER_RECEIVED)) {
                    status.setImageResource(R.drawable.ic_done_all_black_18dp);
                } else if (m.getStatus().equals(StatusType.OTHER_VISUALIZED)) {
                    status.setImageResource(R.drawable.ic_done_send_all_black_18dp);
                } else {
                    status.setVisibility(View.GONE);
                }
            }
        }

        private void bindImage(MessageTypeImage img) {
            // The shared big-cache Picasso keeps pictures already shown in memory when rows scroll
            // back.
            Picasso picasso = PicassoBigCache.getInstance().getPicassoBigCache();
            String url = img.getUrl();
            try {
                // A non-empty url that doesn't start with http is a local copy; otherwise the
                // thumbnail url is loaded, and with neither only the placeholder is shown.
                if (!AppUtils.isEmpty(url) && !isRemote(url)) {
                    // A local copy: a plain path, or the picked uri before the upload task resized it.
                    if (url.startsWith("content:") || url.startsWith("file:")) {
                        picasso.load(Uri.parse(url)).fit().centerCrop()
                                .placeholder(R.drawable.chat_image_placeholder).error(R.drawable.chat_image_placeholder).into(image);
                    } else {
                        // A plain path is loaded as a File, because Uri.parse on it would give a
                        // uri without a scheme.
                        picasso.load(new File(url)).fit().centerCrop()
                                .placeholder(R.drawable.chat_image_placeholder).error(R.drawable.chat_image_placeholder).into(image);
                    }
                } else if (!AppUtils.isEmpty(img.getUrlThumb())) {
                    picasso.load(img.getUrlThumb()).fit().centerCrop()
                            .placeholder(R.drawable.chat_image_placeholder).error(R.drawable.chat_image_placeholder).into(image);
                } else {
                    picasso.load(R.drawable.chat_image_placeholder).fit().into(image);
                }
            } catch (Exception e) {
                // Load errors are reported but don't stop the bind, so the progress and state
                // label below are still set.
                FirebaseCrash.report(e);
            }

            // The spinner shows only while a transfer is running.
            progress.setVisibility(isStarted(img) ? View.VISIBLE : View.GONE);

            // Label order: running, then failed, then a received picture not yet downloaded; my
            // own image that isn't running or failed, and a received one already local, show no
            // label.
            if (isStarted(img)) {
                imageState.setVisibility(View.VISIBLE);
                imageState.setText(R.string.chat_tap_to_stop);
            } else if (isFailed(img)) {
                imageState.setVisibility(View.VISIBLE);
                imageState.setText(R.string.chat_retry);
            } else if (!img.isMine() && isRemote(url)) {
                imageState.setVisibility(View.VISIBLE);
                imageState.setText(R.string.chat_tap_to_download);
            } else {
                imageState.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View view) {
            // The position is negative while the row is being removed or before layout, and the
            // tap is then ignored.
            int position = getAdapterPosition();
            if (position < 0 || !(messages.get(position) instanceof MessageTypeImage)) {
                return;
            }
            MessageTypeImage img = (MessageTypeImage) messages.get(position);
            try {
                // The branches follow the labels set in bindImage, in the same order, so a tap
                // does what the row shows.
                if (isStarted(img)) {
                    // Stop the running transfer; the row shows the retry state.
                    if (img.isMine()) {
                        UploadImageMessageTask.stopUpload(img.getId());
                    } else {
                        DownloadImagesTask.stopDownload(img.getId());
                    }
                    // Started false with failed true makes isFailed true, so the next tap on this
                    // row uploads or downloads again.
                    img.setStarted(false);
                    img.setFailed(true);
                    notifyItemChanged(position);
                } else if (img.isMine() && isFailed(img)) {
                    // Flags are set and the row refreshed before the task starts, so the spinner
                    // appears at once.
                    img.setStarted(true);
                    img.setFailed(false);
                    notifyItemChanged(position);
                    // Runs on the thread pool rather than the default serial executor, so it
                    // doesn't wait behind other AsyncTasks.
                    new UploadImageMessageTask(talk, null, img).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (!img.isMine() && (isFailed(img) || isRemote(img.getUrl()))) {
                    img.setStarted(true);
                    img.setFailed(false);
                    notifyItemChanged(position);
                    new DownloadImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, img);
                } else if (!AppUtils.isEmpty(img.getUrl())) {
                    // A local picture: full screen.
                    Intent full = new Intent(activity, SingleTouchImageViewActivity.class);
                    String url = img.getUrl();
                    // A url with a scheme, such as content: or file:, is passed as it is; a plain
                    // path is turned into a file uri first.
                    full.putExtra("file", url.contains(":") ? url : Uri.fromFile(new File(url)).toString());
                    activity.startActivity(full);
                }
            } catch (Exception e) {
                // A failure to start a task or screen is reported instead of crashing on the tap.
                FirebaseCrash.report(e);
            }
        }
    }
}

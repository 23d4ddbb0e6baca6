package unnamed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wellatro.lastmile.HipuApplication;
import com.wellatro.lastmile.R;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * The hot words of the search screen, each a channel to open: the word suggested by the calling
 * screen first, then what others search (or, from the channel editor, book) as the server lists
 * it. Each row is tagged with its Channel and answers taps through the click listener.
 */
public class RecommendWordsAdapter extends BaseAdapter {
    private final LinkedList<Channel> words = new LinkedList<Channel>();
    private View.OnClickListener clickListener = null;

    private final TaskListener hotWordsListener = new TaskListener() {
        @Override
        public void onTaskStarted(Task task) {
        }

        @Override
        public void onTaskFinished(Task task) {
            HotWordsRequest request = (HotWordsRequest) task;
            if (request.getApiResult().isSuccessful()) {
                for (Channel channel : request.channels) {
                    if (words.isEmpty() || !channel.name.equals(words.getFirst().name)) {
                        words.add(channel);
                    }
                }
                notifyDataSetChanged();
            }
        }

        @Override
        public void onCancel() {
        }
    };

    public RecommendWordsAdapter(String channelId, String recommendWord, boolean fromChannelEdit) {
        if (!TextUtils.isEmpty(recommendWord)) {
            Channel channel = new Channel();
            channel.name = recommendWord;
            words.add(channel);
        }
        new HotWordsRequest(hotWordsListener, channelId, fromChannelEdit).execute();
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    @Override
    public int getCount() {
        return words.size();
    }

    @Override
    public Object getItem(int position) {
        return words.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.recommend_word_item, parent, false);
            if (HipuApplication.getInstance().nightMode) {
                view.setTextColor(parent.getResources().getColor(R.color.topbar_text_nt));
                view.setBackgroundResource(R.drawable.selector_recommend_tag_bg_nt);
            }
        }
        Channel channel = words.get(position);
        view.setText(channel.name);
        view.setTag(channel);
        view.setOnClickListener(clickListener);
        return view;
    }

    /**
     * {@code GET channel/hot-words?channel_id=<channel shown before the search>&type=search|book}
     * -> {@code {"channels":[{channel}, ...]}}: the words most searched, or with type=book the
     * channels most booked, most first.
     */
    static class HotWordsRequest extends Request {
        LinkedList<Channel> channels = null;

        HotWordsRequest(TaskListener listener, String channelId, boolean book) {
            super(listener);
            path = "channel/hot-words";
            addParam("channel_id", channelId);
            addParam("type", book ? "book" : "search");
        }

        @Override
        protected void onResult(JSONObject result) {
            channels = ChannelListRequest2.parseChannels(result.optJSONArray("channels"));
        }
    }
}

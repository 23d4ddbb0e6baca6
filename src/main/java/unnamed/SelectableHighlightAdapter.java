/*
 * Base for cursor-backed lists that highlight search keywords and let the user select rows in an
 * edit mode. A search stores the keyword, splits it on spaces into keywords and asks the subclass
 * to refresh. findHighlights then turns the keywords into sorted, merged character ranges for a
 * given text. Selection is a set of document ids kept as map keys; each toggle calls
 * updateSelection so the subclass can restyle the given row.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 可以高亮关键字搜索结果以及选择的Adapter
 */
public abstract class SelectableHighlightAdapter extends CursorAdapter {
	/**
	 * 搜索关键字
	 */
	protected String keyword;

	/**
	 * 按空格拆分的关键字数组
	 */
	protected List<String> keywords = Collections.emptyList();

	/**
	 * 所有rt已选择的id
	 */
	protected HashMap<String, Object> selected = new HashMap<String, Object>();

	protected ItemActionListener listener;

	/**
	 * 是否处于编辑状态（显示checkbox）
	 */
	protected boolean editMode;

	public SelectableHighlightAdapter(Context context, Cursor c) {
		super(context, c, false);
	}

	public interface ItemActionListener {
		public void onItemClick(NewsItem item, int position);

		public void onShare(NewsItem item);
	}

	/**
	 * 获得position处的item数据
	 */
	public abstract NewsItem getItemAt(int position);

	protected abstract void refreshList();

	protected abstract void updateSelection(View convertView, boolean isSelected);

	/**
	 * 进行搜索，并自动刷新ListView！
	 * 
	 * @param keyword
	 *            关键字
	 */
	public void search(String keyword) {
		this.setKeyword(keyword);
		this.refreshList();
	}

	public void setListener(ItemActionListener listener) {
		this.listener = listener;
	}

	/**
	 * 设置关键字
	 */
	public void setKeyword(String keyword) {
		this.keyword = keyword;
		this.keywords = splitKeywords(keyword);
	}

	/**
	 * 取反一个id对应的元素选择状态
	 * 
	 * @param docId
	 *            新闻ID
	 * @param convertView
	 *            convertView，通常传入getView中的convertView！可能为null
	 */
	public void toggleSelection(String docId, View convertView) {
		// The map works as a set: only the keys matter, and every stored value is null.
		if (this.selected.containsKey(docId)) {
			this.selected.remove(docId);
			this.updateSelection(convertView, false);
		} else {
			this.selected.put(docId, null);
			this.updateSelection(convertView, true);
		}
	}

	/**
	 * 设置是否技向编辑模式
	 */
	public void setEditMode(boolean isEditMode) {
		if (this.editMode != isEditMode) {
			this.editMode = isEditMode;
			// Setting the same mode again does not redraw the list, and the selection is kept
			// across mode changes.
			this.notifyDataSetChanged();
		}
	}

	/**
	 * 获得被选择的元素个数
	 */
	public int getSelectedCount() {
		return this.selected.size();
	}

	/**
	 * 清空选择
	 */
	public void clearSelection() {
		// No notify happens here, so rows already drawn keep their selected look until they are
		// redrawn.
		this.selected.clear();
	}

	/**
	 * 获得所有选择的RT的id
	 */
	public List<String> getSelectedKeys() {
		// Returns a new list, so later toggles do not change it; the order follows the HashMap and
		// is unspecified.
		List<String> keys = new ArrayList<String>();
		for (String key : this.selected.keySet()) {
			keys.add(key);
		}
		return keys;
	}

	/**
	 * 查找给定字符串中所有关键字出现的区间，按起点排序并合并重叠的区间
	 * 
	 * @param text
	 * @return 要高亮的区间集合，找不到时为空
	 */
	protected List<Pair<Integer, Integer>> findHighlights(String text) {
		// 要高亮的区间集合
		List<Pair<Integer, Integer>> highlights = new ArrayList<Pair<Integer, Integer>>();

		for (String keyword : this.keywords) {
			// Only the first occurrence of each keyword is highlighted.
			int start = text.indexOf(keyword);
			if (start != -1) {
				// 插入有序区间
				Pair<Integer, Integer> interval = new Pair<Integer, Integer>(start, start + keyword.length());
				// The insertion point lands after every interval whose start is equal or smaller,
				// which keeps the list sorted by start.
				int index = 0;
				for (Iterator<Pair<Integer, Integer>> iterator = highlights.iterator(); iterator.hasNext();) {
					Pair<Integer, Integer> tmp = (Pair<Integer, Integer>) iterator.next();
					if (tmp.first > interval.first) {
						break;
					}
					index = index + 1;
				}

				highlights.add(index, interval);
				// 如果发现重叠区间尝试合并，注意可能之前新插入的区间跟前面的区间和后面的区间都有重叠
				boolean conty = true;
				while (conty) {
					conty = false;

					// 尝试和前面的区间合并
					if (index > 0) {
						Pair<Integer, Integer> pre = (Pair<Integer, Integer>) highlights.get(index - 1);
						Pair<Integer, Integer> cur = (Pair<Integer, Integer>) highlights.get(index);
						// Overlap uses a strict comparison, so touching ranges such as [0,3) and
						// [3,5) stay separate, while [0,4) with a new [2,6) becomes [0,6).
						if (cur.first < pre.second) {
							// 需要合并
							// 更新左边pre的图形
							Pair<Integer, Integer> merge = new Pair<Integer, Integer>(pre.first, pre.second > cur.second ? pre.second
									: cur.second);
							highlights.set(index - 1, merge);
							// 移除更新了范围的新区间
							highlights.remove(index);
							conty = true;
							// 因为向左合并了，所以索引减一
							index = index - 1;
							// After a left merge, the next pass checks the merged interval against
							// both of its neighbours again.
							continue;
						}
					}
					// 尝试和后面的区间合并
					if (index < highlights.size() - 1) {
						Pair<Integer, Integer> nxt = (Pair<Integer, Integer>) highlights.get(index + 1);
						Pair<Integer, Integer> cur = (Pair<Integer, Integer>) highlights.get(index);
						if (cur.second > nxt.first) {
							// 合并后面
							Pair<Integer, Integer> merge = new Pair<Integer, Integer>(cur.first, cur.second > nxt.second ? cur.second : nxt.second);
							highlights.set(index, merge);
							highlights.remove(index + 1);
							conty = true;
							// A right merge can swallow several later intervals, one per pass; for
							// example, a new [0,10) absorbs [2,4) and then [5,7).
							continue;
						}
					}
				}
			}
		}
		return highlights;
	}

	protected List<String> splitKeywords(String keyword) {
		if (keyword == null || keyword.equals("")) {
			return Collections.emptyList();
		} else {
			// Consecutive spaces produce empty parts, which are dropped after trimming, so "a  b"
			// gives [a, b].
			String[] items = TextUtils.split(keyword, " ");
			List<String> keywords = new ArrayList<String>();
			for (String key : items) {
				key = key.trim();
				if (!key.equals("")) {
					keywords.add(key);
				}
			}
			return keywords;
		}
	}
}

/*
 * Backs a three-partition Wi-Fi list of free, open and other access points. Each partition has its
 * own list, and the constructor registers the lists with the base adapter in that order, so
 * partition indexes 0, 1 and 2 refer to them. updateData refills and sorts the lists from a sparse
 * array and rebuilds a BSSID lookup of free entries; the access point stored as current is kept
 * out of every list. deleteAp, animateRemove and clearCurrentAp change which access point is
 * current and return the previous one to the partition that its security and cpCode select.
 * refreshGroups pushes all three lists to the base adapter after each change.
 */
package com.meizu.wifiadmin.adapter;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meizu.common.widget.MzRatingBar;
import com.meizu.wifiadmin.R;
import com.meizu.wifiadmin.model.AccessPoint2;
import com.meizu.wifiadmin.util.ApLevelComparator;
import com.meizu.wifiadmin.util.ApNameComparator;
import com.meizu.wifiadmin.util.Logger2;
import com.meizu.wifiadmin.util.WifiUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiGroupAdapter extends GroupedAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * The level comparator sorts only the free list; the name comparator sorts the open and other
	 * lists.
	 */
	private ApLevelComparator priorityComparator;
	private ApNameComparator signalComparator;
	
	private List<AccessPoint2> freeList;
	private List<AccessPoint2> openList;
	private List<AccessPoint2> otherList;
	
	/**
	 * The access point being connected, held outside all three lists until another replaces it or
	 * it is cleared; restoreLastAp then puts it back into a list.
	 */
	private AccessPoint2 currentAp;
	/**
	 * Filled only from the free list by buildApMap and read by isConnected.
	 */
	private Map<String, AccessPoint2> apMap; //key:bssid
	
	/**
	 * Rows are indexed by the access point's lock value (0 to 2) and columns by its signal level
	 * (0 to 3), as read by setSignalIcon.
	 */
	private int[][] signalIcons;

	public MultiGroupAdapter(Context context) {
		super(context);
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		priorityComparator = new ApLevelComparator();
		signalComparator = new ApNameComparator();
		freeList = new ArrayList<AccessPoint2>();
		openList = new ArrayList<AccessPoint2>();
		otherList = new ArrayList<AccessPoint2>();
		apMap = new HashMap<String, AccessPoint2>();
		
		signalIcons = new int[][] {
				{R.drawable.wa_connect_signal_level_0, R.drawable.wa_connect_signal_level_1,
						R.drawable.wa_connect_signal_level_2, R.drawable.wa_connect_signal_level_3},
				{R.drawable.wa_connect_locked_signal_level_0, R.drawable.wa_connect_locked_signal_level_1,
						R.drawable.wa_connect_locked_signal_level_2, R.drawable.wa_connect_locked_signal_level_3},
				{R.drawable.wa_connect_signal_level_key_0, R.drawable.wa_connect_signal_level_key_1,
						R.drawable.wa_connect_signal_level_key_2, R.drawable.wa_connect_signal_level_key_3}
		};
		
		// Registration order fixes the partition indexes used by bindGroupView and refreshGroups:
		// 0 free, 1 open, 2 other.
		addPartition(false, true, freeList);
		addPartition(false, true, openList);
		addPartition(false, false, otherList);
	}
	
	/**
	 * 更新WIFI列表数据
	 * 
	 * @param map key：WIFI分区编号
	 */
	public void updateData(SparseArray<List<AccessPoint2>> map) {
		if (map != null) {
			freeList.clear();
			// Keys 3, 4 and 5 of the map feed the free, open and other lists respectively.
			freeList.addAll(map.get(3));
			// contains and indexOf match by equals, so the list's fresh copy replaces the stored
			// current access point and is then removed, keeping it out of the visible rows;
			// sorting happens after the removal.
			if (freeList.contains(currentAp)) {
				currentAp = freeList.get(freeList.indexOf(currentAp));
				freeList.remove(currentAp);
			}
			sortList(freeList, priorityComparator);
			
			openList.clear();
			openList.addAll(map.get(4));
			if (openList.contains(currentAp)) {
				currentAp = openList.get(openList.indexOf(currentAp));
				openList.remove(currentAp);
			}
			sortList(openList, signalComparator);
			
			otherList.clear();
			otherList.addAll(map.get(5));
			if (otherList.contains(currentAp)) {
				currentAp = otherList.get(otherList.indexOf(currentAp));
				otherList.remove(currentAp);
			}
			sortList(otherList, signalComparator);
			
			buildApMap();
 		} else {
			// With no data all three lists are emptied, but currentAp and apMap keep their values.
			freeList.clear();
			openList.clear();
			otherList.clear();
		}

		refreshGroups();
	}

	/**
	 * Rebuilds apMap from the free list's BSSIDs. When the free list is empty the map is not
	 * cleared, so entries from the last non-empty build remain.
	 */
	private void buildApMap() {
		if (freeList.size() > 0) {
			apMap.clear();
			for (AccessPoint2 ap : freeList) {
				apMap.put(ap.getBssid(), ap);
			}
		}
	}

	@Override
	protected View newGroupView(Context context, int position, int partition,
			ViewGroup parent) {
		return inflater.inflate(R.layout.wa_wifi_list_header_layout, parent,
				false);
	}

	@Override
	protected void bindGroupView(View view, Context context, int position,
			int partition) {
		TextView partitionTitleText = (TextView) view
				.findViewById(R.id.wa_wifi_list_partition_title);
		// Partition numbers follow the constructor's registration order; any other index leaves
		// the title text unchanged.
		if (partition == 0) {
			partitionTitleText.setText(R.string.wa_wifi_list_free_wifi_partition_title);
		} else if (partition == 1) {
			partitionTitleText.setText(R.string.wa_wifi_list_open_wifi_partition_title);
		} else if (partition == 2) {
			partitionTitleText.setText(R.string.wa_wifi_list_other_wifi_partition_title);
		}
	}
	
	@Override
	protected View newChildView(Context context, int groupPos, int itemPos,
			Object item, int partitionPos, int itemPosInPartition,
			ViewGroup parent) {
		return inflater.inflate(R.layout.wa_wifi_list_item_layout, parent,
				false);
	}

	@Override
	protected void bindChildView(View view, Context context, int groupPos,
			int itemPos, Object item, int partitionPos, int itemPosInPartition) {
		// The view's tag must already be an ItemViewHolder; newChildView here only inflates the
		// layout.
		ImageView signalIcon = ((ItemViewHolder) view.getTag()).signalIcon;
		TextView nameText = ((ItemViewHolder) view.getTag()).nameText;
		TextView descText = ((ItemViewHolder) view.getTag()).descText;
		MzRatingBar ratingBar = ((ItemViewHolder) view.getTag()).ratingBar;
		TextView scoreText = ((ItemViewHolder) view.getTag()).scoreText;

		AccessPoint2 ap = (AccessPoint2) item;

		// Rating and count are hidden for entries with cpCode -1 or security 0; INVISIBLE keeps
		// their space in the row, unlike the GONE used for the description below.
		if (ap.getCpCode() == -1 || ap.getSecurity() == 0) {
			ratingBar.setVisibility(View.INVISIBLE);
			scoreText.setVisibility(View.INVISIBLE);
		} else {
			ratingBar.setVisibility(View.VISIBLE);
			scoreText.setVisibility(View.VISIBLE);
			ratingBar.setRating(ap.getScore());
			scoreText.setText(WifiUtils2.getCountText(this.context, ap.getCount()));
		}
		setSignalIcon(signalIcon, ap);
		nameText.setText(ap.getSsid());
		if (!TextUtils.isEmpty(ap.getDescription())) {
			descText.setVisibility(View.VISIBLE);
			descText.setText(ap.getDescription());
		} else {
			descText.setVisibility(View.GONE);
		}
	}

	/**
	 * Picks signalIcons[lock][level], so lock must be 0 to 2 and level 0 to 3 or the array access
	 * throws; for example lock 1 and level 3 selects the last locked icon.
	 */
	private void setSignalIcon(ImageView imageView, AccessPoint2 ap) {
		int secureLevel = ap.getLock();
		int signalLevel = ap.getLevel();
		imageView.setImageResource(signalIcons[secureLevel][signalLevel]);
	}

	/**
	 * True only when cpCode is not -1 and the BSSID is among the free entries recorded by the last
	 * buildApMap.
	 */
	public boolean isConnected(AccessPoint2 ap) {
		if (ap.getCpCode() == -1) {
			return false;
		}
		return apMap.containsKey(ap.getBssid());
	}

	/**
	 * Fades the row out over 160 ms while collapsing its height over 320 ms, then deletes the
	 * access point from the data.
	 */
	public void animateRemove(final View view, final AccessPoint2 ap) {
		AnimatorSet animatorSet = new AnimatorSet();

		ObjectAnimator animator = ObjectAnimator
				.ofFloat(view, "alpha", 1, 0);
		animator.setDuration(160);

		ValueAnimator toZeroHeightValueAnimator = ValueAnimator.ofFloat(0, 1);
		// The height is measured once before animating. Each update sets height minus the
		// fraction's share, e.g. 120 px at fraction 0.25 gives 120 - 30 = 90; at fraction 1 the
		// row is hidden instead.
		final int height = view.getMeasuredHeight();
		toZeroHeightValueAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						if (animation.getAnimatedFraction() >= 1) {
							view.setVisibility(View.GONE);
						} else {
							ViewGroup.LayoutParams param = view.getLayoutParams();
							param.height = height
									- (int) (height * animation
											.getAnimatedFraction());
							view.requestLayout();
						}
					}
				});
		toZeroHeightValueAnimator.setDuration(320);

		toZeroHeightValueAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			// Runs after the collapse; deleteAp then makes ap the current access point and
			// refreshes the groups.
			@Override
			public void onAnimationEnd(Animator animation) {
				((ItemViewHolder) view.getTag()).removed = true;

				deleteAp(ap);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		animatorSet.playTogether(animator, toZeroHeightValueAnimator);
		animatorSet.start();
	}

	/**
	 * 保存正在连接的AP
	 */
	public void setCurrentAp(AccessPoint2 ap) {
		Logger2.debug("MultiGroupAdapter", "Set current ap as : " + ap);
		currentAp = ap;
	}

	/**
	 * Always reports a single group, independent of the three registered partitions.
	 */
	public int getGroupCount() {
		return 1;
	}
	
	/**
	 * 删除指定的AP
	 */
	public void deleteAp(AccessPoint2 ap) {
		Logger2.debug("MultiGroupAdapter", "Delete the ap : " + ap);
		// Order matters: the previous current access point is put back first, then ap is taken
		// from the first list holding it and becomes current.
		restoreLastAp();
		
		if (freeList.contains(ap)) {
			freeList.remove(ap);
		} else if (openList.contains(ap)) {
			openList.remove(ap);
		} else if (otherList.contains(ap)) {
			otherList.remove(ap);
		}
		
		setCurrentAp(ap);
		
		buildApMap();

		refreshGroups();
	}

	/**
	 * 恢复上一次断开连接的AP
	 */
	private void restoreLastAp() {
		Logger2.debug("MultiGroupAdapter", "Restore the last ap : " + currentAp);
		// Enterprise access points are not returned to any list. Security 0 goes to open;
		// otherwise a cpCode other than -1 goes to free, else other. Each target list is re-sorted
		// with its comparator.
		if (currentAp != null && currentAp.isNonEnterprise()) {
			if (currentAp.getSecurity() == 0) {
				openList.add(currentAp);
				sortList(openList, signalComparator);
			} else if (currentAp.getCpCode() != -1) {
				freeList.add(currentAp);
				sortList(freeList, priorityComparator);
			} else {
				otherList.add(currentAp);
				sortList(otherList, signalComparator);
			}
		}
	}
	
	/**
	 * 清除正在连接的AP
	 */
	public void clearCurrentAp() {
		// The network id is reset to -1 first; deleteAp(null) then returns this access point to
		// its list and sets currentAp to null.
		if (currentAp != null) {
			currentAp.setNetworkId(-1);
			deleteAp(null);
		}
	}
	
	private <T> void sortList(List<T> list, Comparator<? super T> comparator) {
		Collections.sort(list, comparator);
	}
	
	public boolean hasFreeAps() {
		return freeList.size() > 0;
	}
	
	public int getFreeCount() {
		return freeList.size();
	}
	
	/**
	 * 显示和隐藏其他WIFI分区，并刷新各分区数据
	 */
	private void refreshGroups() {
		// The other partition is shown only while free or open has entries, and it is toggled only
		// when its state changes.
		if (freeList.size() > 0 || openList.size() > 0) {
			if (!isGroupVisible(2)) {
				setGroupVisible(2, true);
			}
		} else {
			if (isGroupVisible(2)) {
				setGroupVisible(2, false);
			}
		}
		setGroupItems(0, freeList);
		setGroupItems(1, openList);
		setGroupItems(2, otherList);
	}
}

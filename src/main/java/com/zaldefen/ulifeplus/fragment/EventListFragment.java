/*
 * Lists the recorded-event dates a camera reports and lets the user drill from a date into a video
 * or picture entry. On resume it registers for camera events and, if the list is empty, requests
 * the date list and schedules a 5-second local timeout message. Responses come back through
 * onHandleFramgentUiMessage, which fills mDirList and shows it. Tapping a date switches the same
 * list view to the two type entries, and tapping a type opens EventListOfFileDialog for that date
 * and file extension. isDir records which level is shown, and onBackPressed steps from the type
 * level back to the dates.
 */
package com.zaldefen.ulifeplus.fragment;

import android.content.Context;
import android.goscam.dbg.dbg;
import android.goscam.media.ipc.TutkCamera;
import android.goscam.view.CoverView;
import android.goscam.view.MarqueeTextView;
import android.goscam.view.SilderListView;
import android.goscam.view.ViewsUtils;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.LayoutRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.activity.PlayerActivity;
import com.zaldefen.ulifeplus.dialog.EventListOfFileDialog;
import com.zaldefen.ulifeplus.listener.SwipeListViewOnScrollListener;
import com.tutk.IOTC.AVIOCTRLDEFs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EventListFragment extends MediaBaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
	private SwipeRefreshLayout mRefreshLayout;
	private SilderListView mListView;
	private CoverView mCoverView;
	private SwipeListViewOnScrollListener mListViewOnScrollListener;
	private TextView mTxtMess;
	private String mEmpty, mTimeout;

	private TutkCamera mIpCamera;

	// 区分某个月的信息或者是月份信息
	private boolean isDir, isRequestList;
	/**
	 * Date entries from the camera; updateList rewrites them in place to the yyyy/mm/dd form, so
	 * later reads such as mPath see the slashed form.
	 */
	private List<String> mDirList;
	private EventDirAdpater<String> mAdapter;
	/**
	 * Holds exactly two entries, video then picture; onClick relies on this order, mapping
	 * position 0 to ".mp4" and any other position to ".jpg".
	 */
	private List<String> mTypeList;

	private String mPath, mTitle;
	private MarqueeTextView mTxtTitle;
	private ViewStub mStubNotTF;

	/**
	 * Removes the row at position from mDirList and redraws, whichever list the adapter is bound
	 * to at that moment.
	 */
	private final EventDirAdpater.OnHolderCallback mCallback = new EventDirAdpater.OnHolderCallback() {

		@Override
		public void onHolderClick(int position) {
			mDirList.remove(position);
			mAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * arg1 of the local timeout message: sendDelayed posts it after REQUEST_TIMEOUT ms, the first
	 * list response or onPause removes it, and if it still fires the empty view shows mTimeout.
	 */
	private final int EVENT_REQUEST_TIMEOUT = -11;
	private final long REQUEST_TIMEOUT = 5 * 1000L;

	public static EventListFragment newInstance(Bundle args) {
		EventListFragment fragment = new EventListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@LayoutRes
	@Override
	protected int getLayoutResource() {
		return R.layout.dialog_eventlist_file;
	}

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);
		mDirList = new ArrayList<String>();
		mTypeList = new ArrayList<String>();
		root.findViewById(R.id.pnl_titlebar).setVisibility(View.GONE);

		mRefreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refreshlayout_eventlist);
		mListView = (SilderListView) root.findViewById(R.id.list_eventlist);
		mCoverView = (CoverView) root.findViewById(R.id.coverview);

		mRefreshLayout.setOnRefreshListener(this);

		// The adapter starts out backed by mDirList itself, so clearing or filling that list shows
		// up after a plain notifyDataSetChanged.
		mAdapter = new EventDirAdpater<String>(mDirList, getBaseActivity(), mCallback, this);
		mTxtMess = (TextView) root.findViewById(R.id.txt_event_empty);
		mListView.setAdapter(mAdapter);
		mListView.setEmptyView(mTxtMess);
		// The title view is looked up in the host activity's layout, not in this fragment's root.
		mTxtTitle = (MarqueeTextView) getActivity().findViewById(R.id.txt_playertitle);
		mTxtTitle.setText(R.string.video_replay);

		mListViewOnScrollListener = new SwipeListViewOnScrollListener(mRefreshLayout);
		mListView.setOnScrollListener(mListViewOnScrollListener);
		mEmpty = getString(R.string.event_no_record);
		mTimeout = getString(R.string.request_timeout);

		mTypeList.add(getString(R.string.event_type_video));
		mTypeList.add(getString(R.string.event_type_pic));
		mStubNotTF = (ViewStub) root.findViewById(R.id.stub_not_tf);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Only the first resume with an empty list sends a request; after returning from the file
		// dialog the adapter still has rows, so nothing is re-fetched.
		mIpCamera = getBaseActivity().getIpCamera();
		if (mIpCamera != null) {
			mIpCamera.addEventCallback(this);
			if (mAdapter.getCount() < 1) {
				requestDateList();
				mCoverView.showLoading();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mIpCamera != null) {
			// Removing the pending timeout here keeps it from writing mTimeout into the empty view
			// after the fragment leaves the screen.
			mIpCamera.setBytesCalculator(null);
			mIpCamera.removeEventCallback(this);
			removeMessages(EVENT_REQUEST_TIMEOUT);
		}
	}

	private void testAPI() {
		Bundle args = new Bundle();
		args.putString("extra_path", "20160420");
		args.putString("extra_p2p_uid", mIpCamera.p2pId);
		args.putString("extra_event_type", ".mp4");
		EventListOfFileDialog.show(getBaseActivity(), args);
	}

	/**
	 * isRequestList makes the first response after this call clear the old dates and cancel the
	 * timeout.
	 */
	private void requestDateList() {
		// 查询月份的
		mIpCamera.getEventList();
		mCoverView.showLoading();
		sendDelayed(EVENT_REQUEST_TIMEOUT, REQUEST_TIMEOUT);
		isDir = true;
		isRequestList = true;
	}

	@Override
	public void onRefresh() {
		if (isDir)// 是目录
			requestDateList();
		else {
			// At the type level refresh is also disabled in onClick, so this only stops any
			// spinner that is still showing.
			mRefreshLayout.setRefreshing(false);// 是文件
		}
	}

	@Override
	public boolean onBackPressed() {
		// Returns true at the date level; at the type level it restores the date list, re-enables
		// refresh and returns false.
		boolean notConsumed = true;
		if (isDir) {// 月份
			dbg.e("===> 这里返回播放界面", mPath);
		} else {
			dbg.e("===> 图片/视频=>录像回放", getString(R.string.video_replay), mPath);
			mTxtTitle.setText(R.string.video_replay);// 标题重置
			updateList(mDirList);
			isDir = true;
			mRefreshLayout.setEnabled(true);// 可以下拉刷新
			notConsumed = false;
		}

		return notConsumed;
	}

	@Override
	public void onHandleFramgentUiMessage(PlayerActivity activity, Message msg) {
		super.onHandleFramgentUiMessage(activity, msg);
		dbg.i("got-resp: " + msg.arg1);
		switch (msg.arg1) {
			case EVENT_REQUEST_TIMEOUT: {
				mTxtMess.setText(mTimeout);
			}
				break;
			// A message with arg1 972 carries a SMsgAVIoctrlGetMonthedEventListResp in msg.obj.
			case 972: {
				AVIOCTRLDEFs.SMsgAVIoctrlGetMonthedEventListResp monthResp = (AVIOCTRLDEFs.SMsgAVIoctrlGetMonthedEventListResp) msg.obj;

				// Result 3 swaps the list for the not_tf stub with a fixed 442×239 px image and
				// returns early, skipping the setRefreshing(false) at the end.
				if (monthResp.result == 3) {
					mCoverView.hide();
					mStubNotTF.setVisibility(View.VISIBLE);
					ImageView img = (ImageView) getView().findViewById(R.id.iv_not_tf);
					ViewsUtils.getRealSize(getBaseActivity());
					int width = 442;
					int height = 239;
					ViewGroup.LayoutParams params = img.getLayoutParams();
					params.width = width;
					params.height = height;
					Glide.with(getBaseActivity()).load(R.drawable.not_tf).into(img);

					getView().findViewById(R.id.btn_not_tf_confirm).setOnClickListener(this);
					mRefreshLayout.setVisibility(View.GONE);
					return;
				}

				if (isRequestList) {
					mDirList.clear();
					mAdapter.notifyDataSetChanged();
					removeMessages(EVENT_REQUEST_TIMEOUT);
					isRequestList = false;
				}
				// A non-empty response replaces the dates; an empty one leaves mDirList as it is
				// and only sets the empty-view text to mEmpty.
				if (monthResp.monthevent_list != null && monthResp.monthevent_list.length != 0) {
					mDirList.clear();
					mDirList.addAll(Arrays.asList(monthResp.monthevent_list));
					dbg.i("update size:", mDirList.size());
					// If the user is at the type level when this arrives, mDirList is updated but
					// not shown until onBackPressed rebinds it.
					if (isDir) {
						updateList(mDirList);
						mCoverView.hide();
					}
				} else
					mTxtMess.setText(mEmpty);
			}
				break;
			default:
				dbg.i("default: " + msg.arg1);
				break;
		}

		// 接收到请求回应
		mRefreshLayout.setRefreshing(false);
		mCoverView.hide();

	}

	@Override
	public int getFragmentTag() {
		return 5;
	}

	/**
	 * Reformats each entry with no slash, e.g. "20160420" becomes "2016/04/20", then rebinds the
	 * adapter to this list.
	 */
	private void updateList(List<String> list) {
		// 校正日期
		for (int i = 0; i < list.size(); i++) {
			String s = list.get(i);
			if (s.length() < 8) {
				// Uses break, not continue, so every entry after the first one shorter than 8
				// characters is left unformatted.
				break;
			}

			if (!s.contains("/")) {
				s = s.substring(0, 4) + "/" + s.substring(4, 6) + "/" + s.substring(6, 8);
				list.set(i, s);
			}
		}

		if (list == null)
			mAdapter.notifyDataSetChanged();
		else
			mAdapter.notifyDataSetChangedOfData(list);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.btn_not_tf_confirm: {
				getBaseActivity().onBackPressed();
			}
				break;
			case R.id.img_eventfile_type:
			case R.id.img_eventfile_operation:
			case R.id.txt_eventfile_name: {
				// The tag is the row position that EventDirAdpater.getView sets on each of these
				// three views.
				int position = (int) v.getTag();
				if (isDir) {// 列表显示的是时间,进入则要转向为type
					// mPath keeps the date chosen at this level; it becomes the dialog's
					// extra_path at the type level.
					mPath = mDirList.get(position);
					dbg.e("===> 录像回放->图片/视频,标题为:" + mPath);
					mTxtTitle.setText(mPath);
					updateList(mTypeList);
					isDir = false;
					mRefreshLayout.setEnabled(false);// 禁止下拉刷新
				} else {
					dbg.e("===> 图片/视频, 跳转, 标题仍为:" + mPath, position, getString(position == 0 ? R.string.event_type_video : R.string.event_type_pic));

					Bundle args = new Bundle();
					args.putString("extra_path", mPath);
					args.putString("extra_p2p_uid", mIpCamera.p2pId);
					args.putString("extra_event_type", position == 0 ? ".mp4" : ".jpg");//判断同类型文件
					EventListOfFileDialog.show(getBaseActivity(), args);
				}
			}
				break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes the callback again in case the fragment is destroyed without going through
		// onPause.
		if (mIpCamera != null)
			mIpCamera.removeEventCallback(this);
	}

	/**
	 * BaseAdapter over a list it does not copy; notifyDataSetChangedOfData swaps in another list.
	 * Every row's three clickable views share one listener, and the row position is stored as
	 * their tag.
	 */
	static class EventDirAdpater<T> extends BaseAdapter {

		private List<T> mdata;
		private final OnHolderCallback mCallback;
		private final View.OnClickListener mOnClickListener;
		private final WeakReference<Context> mContextRef;

		public EventDirAdpater(List<T> data, Context context, OnHolderCallback callback, View.OnClickListener onClickListener) {
			mdata = data;
			mContextRef = new WeakReference<Context>(context);
			mCallback = callback;
			mOnClickListener = onClickListener;
		}

		public void notifyDataSetChangedOfData(List<T> newData) {
			mdata = newData;
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mdata != null ? mdata.size() : 0;
		}

		@Override
		public T getItem(int position) {
			return mdata != null ? mdata.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Listeners are attached only when a row is first inflated, but the position tags
				// below are reset on every bind because recycled rows move to other positions.
				convertView = LayoutInflater.from(mContextRef.get()).inflate(R.layout.item_eventlist_dir, null);
				ViewHolde holder = new ViewHolde(convertView);
				convertView.setTag(holder);

				holder.img_operation.setOnClickListener(mOnClickListener);
				holder.img_type.setOnClickListener(mOnClickListener);
				holder.txt_name.setOnClickListener(mOnClickListener);
			}
			ViewHolde holder = (ViewHolde) convertView.getTag();

			holder.img_operation.setTag(position);
			holder.img_type.setTag(position);
			holder.txt_name.setTag(position);
			// Concatenating with "" turns a null item into the text "null" instead of throwing.
			holder.txt_name.setText(getItem(position) + "");
			return convertView;
		}

		/**
		 * Caches a row's three child views so getView does not call findViewById on every bind.
		 */
		private static class ViewHolde {
			public MarqueeTextView txt_name;
			public ImageView img_type;
			public ImageView img_operation;

			public ViewHolde(View convertView) {
				txt_name = (MarqueeTextView) convertView.findViewById(R.id.txt_eventfile_name);
				img_type = (ImageView) convertView.findViewById(R.id.img_eventfile_type);
				img_operation = (ImageView) convertView.findViewById(R.id.img_eventfile_operation);
			}
		}

		public interface OnHolderCallback {
			void onHolderClick(int position);
		}
	}
}

/*
 * Builds the user settings screen: onViewCreated reads boolean resources and app flags to decide
 * which items are visible, and fills in the version name, user name and cache size. Every item's
 * clicks go to onClick, which clears the cache itself for the clear-cache item and then passes the
 * id to the listener set through setViewClickListener.
 */
package com.zaldefen.ulifeplus.fragment;

import android.content.pm.PackageManager;
import android.goscam.view.CommonItemView;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;
import com.zaldefen.ulifeplus.base.FragmentBase;
import com.zaldefen.ulifeplus.listener.MainPageViewClickListener;
import com.zaldefen.ulifeplus.utils.FileUtils;
import com.zaldefen.ulifeplus.utils.Tools;

import java.io.File;

public class UserSettingsFragment extends FragmentBase<ActivityBase> {

	private MainPageViewClickListener mViewClickListener; // 主页面item监听器

	private CommonItemView itemClearCache;// 清理缓存

	public static UserSettingsFragment newInstance(Bundle args) {
		UserSettingsFragment fragment = new UserSettingsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	@LayoutRes
	protected int getLayoutResource() {
		return R.layout.fragment_usrsettings;
	}

	@Override
	public void onViewCreated(View root, Bundle savedInstanceState) {
		super.onViewCreated(root, savedInstanceState);

		boolean hasUserManager = getResources().getBoolean(R.bool.hasUserManager);

		TextView txtUserName = (TextView) root.findViewById(R.id.txt_usrname);

		// 关于我们，联系我们，常见问题，查找密码，退出登录
		View aboutUs = root.findViewById(R.id.item_about);
		aboutUs.setOnClickListener(this);

		// 版本
		CommonItemView itemVersion = (CommonItemView) root.findViewById(R.id.item_version);
		// Stays null if the package lookup fails, and the version item then gets a null
		// description.
		String versionName = null;
		try {
			String pkgName = getActivity().getPackageName();
			versionName = getActivity().getPackageManager().getPackageInfo(pkgName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		itemVersion.setDescription(versionName);

		boolean hasUsInfo = getResources().getBoolean(R.bool.has_us_info);
		boolean isChinese = Tools.isChinese();
		View contactUs = root.findViewById(R.id.item_contact_us);
		// Contact is shown when has_us_info is set, or for Chinese locale with isCyuLifeSingle;
		// otherwise both contact and about are hidden.
		if (hasUsInfo) {// 有
			contactUs.setVisibility(View.VISIBLE);
		} else {
			if (isChinese && AppLocal.isCyuLifeSingle()) {
				contactUs.setVisibility(View.VISIBLE);
			} else {
				contactUs.setVisibility(View.GONE);
				aboutUs.setVisibility(View.GONE);
			}
		}

		contactUs.setOnClickListener(this);

		View faqItem = root.findViewById(R.id.item_common_problems);
		boolean hasFaq = getResources().getBoolean(R.bool.has_faq);
		// The listener is attached even when the item is then hidden.
		faqItem.setOnClickListener(this);
		if (!hasFaq) {// 没有
			faqItem.setVisibility(View.GONE);
		}

		root.findViewById(R.id.item_find_pwd).setOnClickListener(this);
		Button btnLogout = (Button) root.findViewById(R.id.btn_logout);
		btnLogout.setOnClickListener(this);

		// With user management, the name shows only if getUser_2 is non-empty. Without it,
		// find-password and logout are hidden and the name is cleared.
		if (hasUserManager) {
			if (!TextUtils.isEmpty(getBaseActivity().getUser_2())) {
				txtUserName.setText(getBaseActivity().getUser_2());
			}
		} else {
			root.findViewById(R.id.item_find_pwd).setVisibility(View.GONE);

			txtUserName.setText(null);
			btnLogout.setVisibility(View.GONE);
		}

		// 从悦联生 取消说话人昵称
		if (mAppLocal.isFromElife()) {
			// This block must stay after the ones above because it overrides them: it hides the
			// name, find-password and logout, and forces contact and about visible.
			txtUserName.setVisibility(View.GONE);

			root.findViewById(R.id.item_find_pwd).setVisibility(View.GONE);

			root.findViewById(R.id.btn_logout).setVisibility(View.GONE);

			contactUs.setVisibility(View.VISIBLE);
			aboutUs.setVisibility(View.VISIBLE);
		}

		itemClearCache = (CommonItemView) root.findViewById(R.id.item_clear_cache);
		// The cache size is computed synchronously while the view is built; "%.2f" uses the
		// default locale, so 3.456 shows as "3.46MB".
		boolean isVoox = getResources().getBoolean(R.bool.is_voox);
		if (!isVoox) {
			itemClearCache.setVisibility(View.GONE);
		} else {
			String workingDir = AppLocal.getWorkingDir(null);
			double dirSize = FileUtils.getDirSize(new File(workingDir));
			itemClearCache.setDescription(String.format("%.2f", dirSize) + "MB");
			itemClearCache.setDescriptionShow();

			itemClearCache.setOnClickListener(this);
		}

	}

	@Override
	public void onClick(View v) {
		if (isFinishing()) // 如果已经finish了直接返回
			return;
		final int id = v.getId();

		if (id == R.id.item_clear_cache) {// 清理缓存
			// Deletion runs synchronously between showing and stopping the loading view; the size
			// is recomputed only when delAllFile returns true, otherwise the old text stays.
			getBaseActivity().showLoadingAWhile();
			// 删除成功后重新计算缓存大小
			boolean deleted = FileUtils.delAllFile(AppLocal.getWorkingDir(null));
			if (deleted) {
				String workingDir = AppLocal.getWorkingDir(null);
				double dirSize = FileUtils.getDirSize(new File(workingDir));
				itemClearCache.setDescription(String.format("%.2f", dirSize) + "MB");
			}
			getBaseActivity().stopLoading();
		}
		// Every click id is forwarded, including clear-cache after it has been handled above; with
		// no listener set, only the clear-cache item does anything.
		if (mViewClickListener != null) {
			// 回调Activity处理
			mViewClickListener.onViewClick(id, null);
		}
	}

	/**
	 * Read at click time, so it can be set before or after the view is created.
	 */
	public void setViewClickListener(MainPageViewClickListener viewClickListener) {
		mViewClickListener = viewClickListener;
	}

}

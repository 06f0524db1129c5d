/*
 * Runs the first step of device setup as a dialog over an ActivityBase, where the user picks an
 * install method before handing off to SetupStep2Dialog. show() puts the user into the arguments
 * under "extra_user" and tags the dialog with its class simple name. onViewCreated sizes and loads
 * a header image chosen by an app-variant boolean resource, and hides quick install when
 * isFromElife() is true. The five buttons all route through onClick, which opens step two with a
 * page number and then dismisses this dialog.
 */
package com.zaldefen.ulifeplus.dialog.setup;

import android.goscam.view.ViewsUtils;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.zaldefen.ulifeplus.AppLocal;
import com.zaldefen.ulifeplus.R;
import com.zaldefen.ulifeplus.base.ActivityBase;

public class SetupStep1Dialog<T extends ActivityBase> extends SetupDialogBase<T> implements View.OnClickListener {

    /**
     * The dialog is built through this factory so the user name travels in the arguments bundle,
     * and it is tagged with the class simple name.
     */
    public static <E extends ActivityBase> SetupStep1Dialog<E> show(E activity, String user) {
        Bundle args = new Bundle();
        args.putString("extra_user", user);
        SetupStep1Dialog<E> dlg = new SetupStep1Dialog<>();
        dlg.setArguments(args);
        dlg.show(activity.getSupportFragmentManager(), SetupStep1Dialog.class.getSimpleName());
        return dlg;
    }


    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color._d6cecc);
    }

    @Override
    @LayoutRes
    protected int getLayoutResource() {
        return R.layout.dialog_setup01;
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        boolean isZaldefen = getResources().getBoolean(R.bool.is_zaldefen_app);
        getResources().getBoolean(R.bool.is_netciti);
        // Uses the real screen size in pixels; taking the shorter side gives the same image height
        // in portrait and landscape.
        Point p = ViewsUtils.getRealSize(getContext());
        int w = p.x;
        int h = p.y;
        int smallWidth = Math.min(w, h);
        ImageView image = root.findViewById(R.id.img_setup01);
        RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) image.getLayoutParams();
        // Height keeps the bitmap's aspect ratio against the shorter side, multiplying before
        // dividing so the integer result is not truncated early. With smallWidth 1080, zaldefen
        // gives 1080*484/720 = 726, otherwise 1080*792/1187 = 720.
        if (isZaldefen) {
            // 图片的尺寸为720 * 484
            imgParams.height = smallWidth * 484 / 720;
            Glide.with(getBaseActivity()).load(R.drawable.install_setup01_zaldefen).into(image);
        } else {
            // 图像的尺寸为1187 * 792
            imgParams.height = smallWidth * 792 / 1187;
            Glide.with(getBaseActivity()).load(R.drawable.install_setup01_idexnext).into(image);
        }

        // All five install buttons share onClick, which tells them apart by view ID.
        root.findViewById(R.id.btn_setup01_install).setOnClickListener(this);
        root.findViewById(R.id.btn_setup01_quickinstall).setOnClickListener(this);
        root.findViewById(R.id.btn_setup01_install_lan).setOnClickListener(this);
        root.findViewById(R.id.btn_setup01_scan_code).setOnClickListener(this);
        root.findViewById(R.id.btn_setup01_quickinstall6).setOnClickListener(this);

        // 是否是从彩易生活跳转过来的
        AppLocal app = (AppLocal) getBaseActivity().getApplication();
        // When entered through the isFromElife() path, the quick install button and its icon are
        // hidden, so only four buttons stay reachable.
        if (app.isFromElife()) {
            // 快速安装, 不使用
            root.findViewById(R.id.img_setup01_icon02).setVisibility(View.GONE);
            root.findViewById(R.id.btn_setup01_quickinstall).setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the user under the same key that show() used in the arguments.
        outState.putString("extra_user", mUser);
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onClick(View v) {
        // Each button passes a page number to getArgsAndUpdatePage: wireless 1, wired LAN 2, quick
        // install 3, scan code 4, phone-to-WiFi 5. These match the modes SetupStep2Dialog branches
        // on. The next dialog is shown before this one is dismissed.
        switch (v.getId()) {
            //无线安装
            case R.id.btn_setup01_install:
                SetupStep2Dialog.show(getBaseActivity(), getArgsAndUpdatePage(1));
                dismissDelayed();
                break;
            // 扫码安装
            case R.id.btn_setup01_scan_code:
                SetupStep2Dialog.show(getBaseActivity(), getArgsAndUpdatePage(4));
                dismissDelayed();
                break;
            //有线安装
            case R.id.btn_setup01_install_lan:
                SetupStep2Dialog.show(getBaseActivity(), getArgsAndUpdatePage(2));
                dismissDelayed();
                break;
            // 快速安装
            case R.id.btn_setup01_quickinstall:
                SetupStep2Dialog.show(getBaseActivity(), getArgsAndUpdatePage(3));
                dismissDelayed();
                break;
            // 手机连WiFi
            case R.id.btn_setup01_quickinstall6:
                SetupStep2Dialog.show(getBaseActivity(), getArgsAndUpdatePage(5));
                dismissDelayed();
                break;
            default:
                break;
        }
    }

}

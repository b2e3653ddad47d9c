/*
 * Builds a scrollable referral page in code and fills it from a backend. It has four panels that
 * are switched by visibility: loading, network error, invite-code entry and promoter content.
 * createView builds the views and keeps references to the ones updated later, then calls
 * loadUserRoleAndShow. That method reads the saved token, fetches the user overview on a
 * background thread and caches the parsed values in fields. Results reach the main thread through
 * one Handler. A promoter or agent role shows the content panel and starts two more background
 * loads, for team members and commission records, and each load rebuilds its own list container.
 * The retry button and a successful invite binding both end in the same overview load, and release
 * clears the Handler's pending posts.
 */
package com.rennovan.mba;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A plain class with no Android base type, so it has no lifecycle of its own. Its UI exists only
 * once createView has run, and the methods that change views depend on the references that call
 * stores.
 */
public class PromoterFragment {

    /**
     * Labels rewritten after a load. They are assigned in createView and hold the view from the
     * latest call.
     */
    private TextView tvCodeText, tvDirectVal, tvIndirectVal, tvTeamVal;
    private TextView tvTodayVal, tvMonthVal;
    /**
     * Set by createView. refresh treats null as the sign that no views exist yet and does nothing.
     */
    private Context mContext;
    /**
     * All four panel containers start GONE. The loader and refresh decide which ones to show by
     * changing visibility only.
     */
    private LinearLayout waitLayout;
    private TextView tvWaitMsg;
    private LinearLayout inviteLayout;
    private EditText etInviteInput;
    private Button btnBindInvite;
    private LinearLayout promoterContentLayout;
    private LinearLayout errorLayout;

    // 推广数据缓存
    private String inviteCode = "";
    /**
     * The cached values are written on the loader thread and read on the main thread by
     * updateAllUI and the click handlers. When the matching JSON block is absent, most of them
     * keep their previous values.
     */
    private String referralUrl = "";
    private int teamSize = 0;
    private double pendingCommission = 0;
    private int directCount = 0;
    private int indirectCount = 0;
    private double todayCommission = 0;
    private double monthCommission = 0;
    /**
     * Only "promoter" and "agent" count as promoter roles. Any other value, including this
     * default, leads to the invite panel.
     */
    private String userRole = "user";

    // 团队成员和佣金明细的动态容器
    private LinearLayout llMemberList;
    /**
     * Both list containers are cleared and rebuilt on each render, so repeated loads do not stack
     * rows.
     */
    private LinearLayout llCommissionList;
    /**
     * Header labels for the member list. renderTeamList overwrites both, and the second one then
     * shows the summed income for today.
     */
    private TextView tvTeamCount, tvCommissionTotal;

    // release 时移除尚未执行的主线程回调
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set to true only by release.
     */
    private volatile boolean released = false;

    /**
     * Builds the whole tree on each call and replaces every stored view reference. It then starts
     * the first load and returns the ScrollView as the single root the caller attaches.
     */
    public View createView(Context context) {
        mContext = context;
        ScrollView sv = new ScrollView(context);
        sv.setBackgroundColor(0xFFF5F5F5);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, 0, 0, dp(context, 24));
        sv.addView(root);

        // 加载中提示
        waitLayout = new LinearLayout(context);
        waitLayout.setOrientation(LinearLayout.VERTICAL);
        waitLayout.setGravity(Gravity.CENTER);
        waitLayout.setPadding(0, dp(context, 80), 0, 0);
        waitLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Hidden here. loadUserRoleAndShow or refresh decides which panel becomes visible.
        waitLayout.setVisibility(View.GONE);
        tvWaitMsg = new TextView(context);
        tvWaitMsg.setText("加载中...");
        tvWaitMsg.setTextSize(15);
        tvWaitMsg.setTextColor(0xFF666666);
        tvWaitMsg.setGravity(Gravity.CENTER);
        waitLayout.addView(tvWaitMsg);
        root.addView(waitLayout);

        // 网络异常错误提示
        errorLayout = new LinearLayout(context);
        errorLayout.setOrientation(LinearLayout.VERTICAL);
        errorLayout.setGravity(Gravity.CENTER);
        errorLayout.setPadding(0, dp(context, 80), 0, 0);
        errorLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        errorLayout.setVisibility(View.GONE);
        TextView tvErr = new TextView(context);
        tvErr.setText("😵 网络异常");
        tvErr.setTextSize(32);
        tvErr.setGravity(Gravity.CENTER);
        errorLayout.addView(tvErr);
        TextView tvErrHint = new TextView(context);
        tvErrHint.setText("请检查网络连接后重试");
        tvErrHint.setTextSize(15);
        tvErrHint.setTextColor(0xFF666666);
        tvErrHint.setGravity(Gravity.CENTER);
        tvErrHint.setPadding(0, dp(context, 8), 0, dp(context, 16));
        errorLayout.addView(tvErrHint);
        Button btnRetry = new Button(context);
        btnRetry.setText("点击重试");
        btnRetry.setTextSize(14);
        btnRetry.setTextColor(0xFFFFFFFF);
        btnRetry.setAllCaps(false);
        GradientDrawable gdRetry = new GradientDrawable();
        gdRetry.setCornerRadius(dp(context, 8));
        gdRetry.setColor(0xFFF2C53C);
        btnRetry.setBackground(gdRetry);
        btnRetry.setLayoutParams(new LinearLayout.LayoutParams(dp(context, 160), dp(context, 42)));
        // Retry goes through refresh, which hides the error panel and shows loading before it
        // reloads.
        btnRetry.setOnClickListener(v -> refresh());
        errorLayout.addView(btnRetry);
        root.addView(errorLayout);

        // 非推客界面
        inviteLayout = new LinearLayout(context);
        inviteLayout.setOrientation(LinearLayout.VERTICAL);
        inviteLayout.setGravity(Gravity.CENTER);
        inviteLayout.setPadding(dp(context, 24), dp(context, 60), dp(context, 24), 0);
        inviteLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        inviteLayout.setVisibility(View.GONE);

        TextView tvInviteTitle = new TextView(context);
        tvInviteTitle.setText("您还不是推客");
        tvInviteTitle.setTextSize(20);
        tvInviteTitle.setTextColor(0xFF8A6A15);
        tvInviteTitle.setTypeface(null, Typeface.BOLD);
        tvInviteTitle.setGravity(Gravity.CENTER);
        inviteLayout.addView(tvInviteTitle);

        TextView tvInviteDesc = new TextView(context);
        tvInviteDesc.setText("输入邀请码成为推客，邀请好友一起阅读资讯、做任务，你可得佣金");
        tvInviteDesc.setTextSize(13);
        tvInviteDesc.setTextColor(0xFF666666);
        tvInviteDesc.setGravity(Gravity.CENTER);
        tvInviteDesc.setPadding(0, dp(context, 8), 0, 0);
        inviteLayout.addView(tvInviteDesc);

        etInviteInput = new EditText(context);
        etInviteInput.setHint("请输入邀请码");
        etInviteInput.setTextSize(16);
        etInviteInput.setGravity(Gravity.CENTER);
        etInviteInput.setPadding(dp(context, 12), dp(context, 10), dp(context, 12), dp(context, 10));
        GradientDrawable gdInput = new GradientDrawable();
        gdInput.setCornerRadius(dp(context, 8));
        gdInput.setStroke(1, 0xFFD8D8D8);
        gdInput.setColor(0xFFFFFFFF);
        etInviteInput.setBackground(gdInput);
        LinearLayout.LayoutParams lpInput = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpInput.setMargins(0, dp(context, 20), 0, 0);
        etInviteInput.setLayoutParams(lpInput);
        inviteLayout.addView(etInviteInput);

        btnBindInvite = new Button(context);
        btnBindInvite.setText("确定，成为推客");
        btnBindInvite.setTextSize(15);
        btnBindInvite.setTextColor(0xFFFFFFFF);
        btnBindInvite.setTypeface(null, Typeface.BOLD);
        btnBindInvite.setAllCaps(false);
        GradientDrawable gdBind = new GradientDrawable();
        gdBind.setCornerRadius(dp(context, 8));
        gdBind.setColor(0xFFF2C53C);
        btnBindInvite.setBackground(gdBind);
        LinearLayout.LayoutParams lpBind = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpBind.setMargins(0, dp(context, 16), 0, 0);
        btnBindInvite.setLayoutParams(lpBind);
        // Validation, the network call and re-enabling the button all happen inside
        // bindInviteCode.
        btnBindInvite.setOnClickListener(v -> bindInviteCode(context));
        inviteLayout.addView(btnBindInvite);
        root.addView(inviteLayout);

        // 推客正式内容区
        promoterContentLayout = new LinearLayout(context);
        promoterContentLayout.setOrientation(LinearLayout.VERTICAL);
        promoterContentLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Everything from here down to the commission list is added to this container, so one
        // visibility change shows or hides the whole promoter view.
        promoterContentLayout.setVisibility(View.GONE);
        root.addView(promoterContentLayout);

        // 收益总览卡片（深色卡片）
        LinearLayout incomeCard = new LinearLayout(context);
        incomeCard.setOrientation(LinearLayout.VERTICAL);
        incomeCard.setBackgroundColor(0xFF053C84);
        incomeCard.setPadding(dp(context, 20), dp(context, 24), dp(context, 20), dp(context, 20));
        LinearLayout.LayoutParams lpCard = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpCard.setMargins(dp(context, 12), dp(context, 8), dp(context, 12), dp(context, 8));
        incomeCard.setLayoutParams(lpCard);

        // 今日推客佣金 + 本月佣金
        LinearLayout incomeRow = new LinearLayout(context);
        incomeRow.setOrientation(LinearLayout.HORIZONTAL);
        incomeRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout cellToday = new LinearLayout(context);
        cellToday.setOrientation(LinearLayout.VERTICAL);
        // A width of 0 with weight 1 on both cells splits the row evenly between the today and
        // month values.
        cellToday.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView tvToday = new TextView(context);
        tvToday.setText("今日推客佣金");
        tvToday.setTextSize(12);
        tvToday.setTextColor(0xB3FFFFFF);
        cellToday.addView(tvToday);
        TextView tvTodayVal = new TextView(context);
        tvTodayVal.setText("¥ 0.00");
        tvTodayVal.setTextSize(26);
        tvTodayVal.setTextColor(0xFFF2C53C);
        tvTodayVal.setTypeface(null, Typeface.BOLD);
        cellToday.addView(tvTodayVal);
        incomeRow.addView(cellToday);

        LinearLayout cellMonth = new LinearLayout(context);
        cellMonth.setOrientation(LinearLayout.VERTICAL);
        cellMonth.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView tvMonth = new TextView(context);
        tvMonth.setText("本月累计");
        tvMonth.setTextSize(12);
        tvMonth.setTextColor(0x80FFFFFF);
        cellMonth.addView(tvMonth);
        TextView tvMonthVal = new TextView(context);
        tvMonthVal.setText("¥ 0.00");
        tvMonthVal.setTextSize(18);
        tvMonthVal.setTextColor(0xFFFFFFFF);
        tvMonthVal.setTypeface(null, Typeface.BOLD);
        cellMonth.addView(tvMonthVal);
        incomeRow.addView(cellMonth);
        incomeCard.addView(incomeRow);

        // 专属推广码（白色半透明区）
        LinearLayout codeBox = new LinearLayout(context);
        codeBox.setOrientation(LinearLayout.VERTICAL);
        codeBox.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
        GradientDrawable gdCode = new GradientDrawable();
        gdCode.setCornerRadius(dp(context, 10));
        gdCode.setStroke(1, 0x33FFFFFF);
        gdCode.setColor(0x14FFFFFF);
        codeBox.setBackground(gdCode);
        LinearLayout.LayoutParams lpCode = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpCode.setMargins(0, dp(context, 16), 0, 0);
        codeBox.setLayoutParams(lpCode);

        TextView tvCodeLabel = new TextView(context);
        tvCodeLabel.setText("您的专属推广码");
        tvCodeLabel.setTextSize(12);
        tvCodeLabel.setTextColor(0x99FFFFFF);
        codeBox.addView(tvCodeLabel);

        tvCodeText = new TextView(context);
        tvCodeText.setText("加载中...");
        tvCodeText.setTextSize(28);
        tvCodeText.setTextColor(0xFFF2C53C);
        tvCodeText.setTypeface(null, Typeface.BOLD);
        tvCodeText.setLetterSpacing(0.06f);
        codeBox.addView(tvCodeText);

        TextView tvCodeHint = new TextView(context);
        tvCodeHint.setText("点击复制 · 分享推广码即可获得佣金");
        tvCodeHint.setTextSize(12);
        tvCodeHint.setTextColor(0x80FFFFFF);
        codeBox.addView(tvCodeHint);
        // Tapping the code box copies the code only when one has loaded. Before the first
        // successful load inviteCode is still empty and the tap does nothing.
        codeBox.setOnClickListener(v -> {
            if (inviteCode.isEmpty()) return;
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("推广码", inviteCode));
            Toast.makeText(context, "推广码已复制", Toast.LENGTH_SHORT).show();
        });
        incomeCard.addView(codeBox);

        // 下级数据：直推/间推/团队
        LinearLayout statsRow = new LinearLayout(context);
        statsRow.setOrientation(LinearLayout.HORIZONTAL);
        statsRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The order of this array matters: index 0, 1 and 2 are later assigned to the direct,
        // indirect and team fields.
        String[] statLabels = {"直推", "间推", "团队"};
        TextView[] statValRef = new TextView[statLabels.length];
        for (int i = 0; i < statLabels.length; i++) {
            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, dp(context, 10), 0, dp(context, 10));
            cell.setBackgroundColor(0x0FFFFFFF);
            cell.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            statValRef[i] = new TextView(context);
            statValRef[i].setText("0");
            statValRef[i].setTextSize(20);
            statValRef[i].setTextColor(0xFFFFFFFF);
            statValRef[i].setTypeface(null, Typeface.BOLD);
            cell.addView(statValRef[i]);
            TextView tvStatLabel = new TextView(context);
            tvStatLabel.setText(statLabels[i]);
            tvStatLabel.setTextSize(11);
            tvStatLabel.setTextColor(0x99FFFFFF);
            cell.addView(tvStatLabel);
            statsRow.addView(cell);
        }
        // These assignments follow statLabels order. Reordering the labels without changing these
        // three lines would put the wrong counts under each label.
        tvDirectVal = statValRef[0];
        tvIndirectVal = statValRef[1];
        tvTeamVal = statValRef[2];
        incomeCard.addView(statsRow);
        promoterContentLayout.addView(incomeCard);

        // 收益模拟器
        addSectionTitle(promoterContentLayout, context, "收入模拟器");
        LinearLayout incomeSimCard = new LinearLayout(context);
        incomeSimCard.setOrientation(LinearLayout.VERTICAL);
        incomeSimCard.setBackgroundColor(0xFFFFFFFF);
        incomeSimCard.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
        LinearLayout.LayoutParams lpIncomeSim = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpIncomeSim.setMargins(dp(context, 12), 0, dp(context, 12), dp(context, 8));
        incomeSimCard.setLayoutParams(lpIncomeSim);
        // Each row holds a chip label, the amount text and the formula line, all fixed text. The
        // amounts match their formulas: 30 × 30 × 3 × 0.1 × 30 = 8,100 and 100 × 100 × 3 × 0.1 ×
        // 30 = 90,000.
        String[][] simRates = {
                {"30人", "约 8,100元/月", "30 × 30 × 3元/天 × 10% × 30天（示例推算）"},
                {"100人", "约 90,000元/月", "100 × 100 × 3元/天 × 10% × 30天（示例推算）"},
        };
        // Each entry becomes a chip, the amount prefixed with "≈ ", and a smaller formula line
        // below them.
        for (int i = 0; i < simRates.length; i++) {
            String[] r = simRates[i];
            LinearLayout rateItem = new LinearLayout(context);
            rateItem.setOrientation(LinearLayout.VERTICAL);
            rateItem.setPadding(0, dp(context, 10), 0, dp(context, 10));
            LinearLayout rateRow = new LinearLayout(context);
            rateRow.setOrientation(LinearLayout.HORIZONTAL);
            rateRow.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            GradientDrawable gdChip = new GradientDrawable();
            gdChip.setCornerRadius(dp(context, 20));
            gdChip.setColor(0xFFF2C53C);
            TextView tvChip = new TextView(context);
            tvChip.setText(r[0]);
            tvChip.setTextSize(13);
            tvChip.setTextColor(0xFFFFFFFF);
            tvChip.setTypeface(null, Typeface.BOLD);
            tvChip.setGravity(Gravity.CENTER);
            tvChip.setPadding(dp(context, 12), dp(context, 4), dp(context, 12), dp(context, 4));
            tvChip.setBackground(gdChip);
            rateRow.addView(tvChip);
            TextView tvAmt = new TextView(context);
            tvAmt.setText("≈ " + r[1]);
            tvAmt.setTextSize(15);
            tvAmt.setTextColor(0xFFF2C53C);
            tvAmt.setTypeface(null, Typeface.BOLD);
            tvAmt.setPadding(dp(context, 10), 0, 0, 0);
            tvAmt.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            rateRow.addView(tvAmt);
            rateItem.addView(rateRow);
            TextView tvDesc = new TextView(context);
            tvDesc.setText(r[2]);
            tvDesc.setTextSize(11);
            tvDesc.setTextColor(0xFF999999);
            tvDesc.setPadding(dp(context, 0), dp(context, 4), 0, 0);
            rateItem.addView(tvDesc);
            incomeSimCard.addView(rateItem);
        }
        promoterContentLayout.addView(incomeSimCard);

        TextView tvSimDisclaimer = new TextView(context);
        tvSimDisclaimer.setText("以上为示例推算，实际收益取决于好友活跃度与平台规则，不构成收益承诺");
        tvSimDisclaimer.setTextSize(11);
        tvSimDisclaimer.setTextColor(0xFF999999);
        tvSimDisclaimer.setGravity(Gravity.CENTER);
        tvSimDisclaimer.setPadding(dp(context, 16), 0, dp(context, 16), dp(context, 8));
        promoterContentLayout.addView(tvSimDisclaimer);

        // 佣金体系
        addSectionTitle(promoterContentLayout, context, "佣金体系");
        LinearLayout ruleRow = new LinearLayout(context);
        ruleRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lpRule = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpRule.setMargins(dp(context, 12), 0, dp(context, 12), dp(context, 8));
        ruleRow.setLayoutParams(lpRule);
        String[][] rules = {
                {"10%", "直接邀请的好友做任务", "直推佣金"},
                {"10%", "下线再邀请的好友做任务", "间推佣金"},
                {"5%", "团队达1万升级代理商后", "代理分红"},
        };
        // Each rule becomes an equal-width white cell showing the percentage and the condition
        // text.
        for (String[] r : rules) {
            LinearLayout ruleCell = new LinearLayout(context);
            ruleCell.setOrientation(LinearLayout.VERTICAL);
            ruleCell.setGravity(Gravity.CENTER);
            ruleCell.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
            ruleCell.setBackgroundColor(0xFFFFFFFF);
            ruleCell.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            GradientDrawable gdRule = new GradientDrawable();
            gdRule.setCornerRadius(dp(context, 10));
            gdRule.setColor(0xFFFFFFFF);
            ruleCell.setBackground(gdRule);
            TextView tvRPct = new TextView(context);
            tvRPct.setText(r[0]);
            tvRPct.setTextSize(24);
            tvRPct.setTextColor(0xFFF2C53C);
            tvRPct.setTypeface(null, Typeface.BOLD);
            tvRPct.setGravity(Gravity.CENTER);
            ruleCell.addView(tvRPct);
            TextView tvRCond = new TextView(context);
            tvRCond.setText(r[1]);
            tvRCond.setTextSize(12);
            tvRCond.setTextColor(0xFF666666);
            tvRCond.setGravity(Gravity.CENTER);
            ruleCell.addView(tvRCond);
            ruleRow.addView(ruleCell);
        }
        promoterContentLayout.addView(ruleRow);

        // 分享按钮行
        LinearLayout btnRow = new LinearLayout(context);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lpBtnRow = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpBtnRow.setMargins(dp(context, 12), dp(context, 4), dp(context, 12), dp(context, 8));
        btnRow.setLayoutParams(lpBtnRow);

        Button btnShareRef = new Button(context);
        btnShareRef.setText("分享推广链接");
        btnShareRef.setTextSize(14);
        btnShareRef.setTextColor(0xFFFFFFFF);
        btnShareRef.setTypeface(null, Typeface.BOLD);
        btnShareRef.setAllCaps(false);
        btnShareRef.setBackgroundColor(0xFFF2C53C);
        btnShareRef.setLayoutParams(new LinearLayout.LayoutParams(
                0, dp(context, 44), 1));
        // The share text and URL are built when tapped, so they use whatever inviteCode holds at
        // that moment. createChooser lets the user pick the target app.
        btnShareRef.setOnClickListener(v -> {
            String shareUrl = "https://app.example/download?code=" + inviteCode;
            String shareText = "乾乾商学院 · 商学院资讯推广\n\n"
                    + "看商学院商业案例、管理实务与产业观察的商学院资讯，"
                    + "用我的推广码：" + inviteCode + " 注册。\n\n"
                    + "打开链接：" + shareUrl + "\n\n"
                    + "— 来自「乾乾商学院」APP";
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "乾乾商学院 · 商学院资讯推广");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            context.startActivity(Intent.createChooser(shareIntent, "分享给好友"));
        });
        btnRow.addView(btnShareRef);

        Button btnCopyLink = new Button(context);
        btnCopyLink.setText("复制推广码");
        btnCopyLink.setTextSize(13);
        btnCopyLink.setTextColor(0xFF8A6A15);
        btnCopyLink.setAllCaps(false);
        btnCopyLink.setBackgroundColor(0xFFFFFFFF);
        btnCopyLink.setLayoutParams(new LinearLayout.LayoutParams(
                0, dp(context, 44), 1));
        // Copies the same code as the code box, with a different toast.
        btnCopyLink.setOnClickListener(v -> {
            if (inviteCode.isEmpty()) return;
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("推广码", inviteCode));
            Toast.makeText(context, "推广码已复制到剪贴板", Toast.LENGTH_SHORT).show();
        });
        btnRow.addView(btnCopyLink);
        promoterContentLayout.addView(btnRow);

        // 团队成员区域标题
        TextView tvTeamTitle = new TextView(context);
        tvTeamTitle.setText("👥 团队成员");
        tvTeamTitle.setTextSize(17);
        tvTeamTitle.setTypeface(null, Typeface.BOLD);
        tvTeamTitle.setTextColor(0xFF8A6A15);
        tvTeamTitle.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 4));
        promoterContentLayout.addView(tvTeamTitle);

        // 团队计数行
        LinearLayout teamCountRow = new LinearLayout(context);
        teamCountRow.setOrientation(LinearLayout.HORIZONTAL);
        teamCountRow.setPadding(dp(context, 12), 0, dp(context, 12), dp(context, 4));
        teamCountRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        promoterContentLayout.addView(teamCountRow);
        tvTeamCount = new TextView(context);
        tvTeamCount.setText("团队 0 人");
        tvTeamCount.setTextSize(13);
        tvTeamCount.setTextColor(0xFF666666);
        tvTeamCount.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        teamCountRow.addView(tvTeamCount);
        tvCommissionTotal = new TextView(context);
        tvCommissionTotal.setText("累计佣金 0金币");
        tvCommissionTotal.setTextSize(13);
        tvCommissionTotal.setTextColor(0xFF666666);
        teamCountRow.addView(tvCommissionTotal);

        // 团队成员动态列表
        llMemberList = new LinearLayout(context);
        llMemberList.setOrientation(LinearLayout.VERTICAL);
        llMemberList.setBackgroundColor(0xFFFFFFFF);
        LinearLayout.LayoutParams lpTeamList = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpTeamList.setMargins(dp(context, 12), 0, dp(context, 12), dp(context, 8));
        llMemberList.setLayoutParams(lpTeamList);
        promoterContentLayout.addView(llMemberList);

        // 佣金明细标题
        TextView tvCommHist = new TextView(context);
        tvCommHist.setText("💰 佣金明细");
        tvCommHist.setTextSize(17);
        tvCommHist.setTypeface(null, Typeface.BOLD);
        tvCommHist.setTextColor(0xFF8A6A15);
        tvCommHist.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 4));
        promoterContentLayout.addView(tvCommHist);

        // 佣金明细动态列表
        llCommissionList = new LinearLayout(context);
        llCommissionList.setOrientation(LinearLayout.VERTICAL);
        llCommissionList.setBackgroundColor(0xFFFFFFFF);
        LinearLayout.LayoutParams lpCommList = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpCommList.setMargins(dp(context, 12), 0, dp(context, 12), dp(context, 8));
        llCommissionList.setLayoutParams(lpCommList);
        promoterContentLayout.addView(llCommissionList);

        // The two fields are set before the load starts, so refresh can pass the same views again.
        this.tvTodayVal = tvTodayVal;
        this.tvMonthVal = tvMonthVal;
        // Called last so that any posted result finds every panel and label already built.
        loadUserRoleAndShow(context, tvTodayVal, tvMonthVal);
        return sv;
    }

    /**
     * If no token is stored, the invite panel is shown with no request. Otherwise the overview is
     * fetched off the main thread and exactly one UI post decides the outcome: the content or
     * invite panel on code 0, or the error panel on a non-zero code or any exception. tvToday and
     * tvMonth are passed through to updateAllUI.
     */
    private void loadUserRoleAndShow(Context context, TextView tvToday, TextView tvMonth) {
        android.content.SharedPreferences sp = context.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE);
        String token = sp.getString("token", "");
        // With an empty token the invite panel is shown and nothing is requested.
        if (token.isEmpty()) {
            waitLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            promoterContentLayout.setVisibility(View.GONE);
            inviteLayout.setVisibility(View.VISIBLE);
            return;
        }
        // Loading is shown at once. The background thread hides it when its result is posted.
        waitLayout.setVisibility(View.VISIBLE);

        new Thread(() -> {
            try {
                // No request method is set, so HttpURLConnection sends a GET.
                java.net.URL url = new java.net.URL(apiUrl("/api/user/overview"));
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                // A non-200 status reads the error stream instead, so the server's JSON error body
                // can still be parsed for its code and message.
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(
                        conn.getResponseCode() == 200 ? conn.getInputStream() : conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                // The finally block closes the reader and disconnects even when reading throws,
                // and the exception then reaches the outer catch.
                try {
                    while ((line = br.readLine()) != null) sb.append(line);
                } finally {
                    br.close();
                    conn.disconnect();
                }
                // Lines are joined with no separators, which is enough for a JSON body.
                org.json.JSONObject json = new org.json.JSONObject(sb.toString());
                if (json.optInt("code") == 0) {
                    org.json.JSONObject data = json.optJSONObject("data");
                    if (data != null) {
                        org.json.JSONObject user = data.optJSONObject("user");
                        if (user != null) {
                            // If the user object is missing, role, code and team size keep their
                            // earlier values.
                            userRole = user.optString("role", "user");
                            inviteCode = user.optString("inviteCode", "");
                            teamSize = user.optInt("teamSize", 0);
                        }
                        org.json.JSONObject teamInfo = data.optJSONObject("teamInfo");
                        if (teamInfo != null) {
                            directCount = teamInfo.optInt("directCount", 0);
                            indirectCount = teamInfo.optInt("indirectCount", 0);
                            pendingCommission = teamInfo.optDouble("teamCommission", 0);
                        } else {
                            // teamInfo 为 null 时清零，防止显示旧值
                            directCount = 0; indirectCount = 0;
                        }
                        org.json.JSONObject commStats = data.optJSONObject("commissionStats");
                        if (commStats != null) {
                            pendingCommission = commStats.optDouble("pending", 0);
                            todayCommission = commStats.optDouble("today", 0);
                            monthCommission = commStats.optDouble("total", 0);
                        }
                    }
                    // Rebuilt from the current inviteCode, which is empty if none has ever loaded.
                    referralUrl = "https://app.example/download?code=" + inviteCode;
                    // This is captured as a final local so the posted lambda uses the role from
                    // this response.
                    final boolean isPromoter = "promoter".equals(userRole) || "agent".equals(userRole);
                    // View changes must happen on the main thread, so the decision is posted
                    // through the shared handler.
                    handler.post(() -> {
                        if (isPromoter) {
                            inviteLayout.setVisibility(View.GONE);
                            waitLayout.setVisibility(View.GONE);
                            promoterContentLayout.setVisibility(View.VISIBLE);
                            updateAllUI(tvToday, tvMonth);
                            // These loads start only after the content panel is shown. They run on
                            // separate threads, so either list may fill first.
                            loadTeamData(context);
                            loadCommissionData(context);
                        } else {
                            inviteLayout.setVisibility(View.VISIBLE);
                            waitLayout.setVisibility(View.GONE);
                            promoterContentLayout.setVisibility(View.GONE);
                        }
                    });
                    // Returning here skips the generic error post at the end of the thread, so
                    // only one outcome is shown.
                    return;
                } else {
                    // API 返回非 0：401 时交给 AuthUtil 处理 token 过期，并显示错误页
                    android.util.Log.w("PromoterFragment", "overview code!=0: " + json.optString("message", ""));
                    // Only code 401 in the JSON body goes to AuthUtil, together with the server's
                    // message. The error panel below is shown for every non-zero code.
                    if (json.optInt("code") == 401) {
                        String msg = json.optString("message", "");
                        handler.post(() -> {
                            if (context != null) AuthUtil.checkTokenExpiry(context, 401, msg);
                        });
                    }
                    // A non-zero code hides the other panels and shows the error panel, whose
                    // retry button calls refresh.
                    handler.post(() -> {
                        waitLayout.setVisibility(View.GONE);
                        inviteLayout.setVisibility(View.GONE);
                        promoterContentLayout.setVisibility(View.GONE);
                        errorLayout.setVisibility(View.VISIBLE);
                    });
                    return;
                }
            } catch (Exception e) {
                // Connection, reading or JSON parsing failures are only logged here and then fall
                // through to the error post below.
                e.printStackTrace();
            }
            // Reached only through the catch, because both JSON branches return first.
            handler.post(() -> {
                waitLayout.setVisibility(View.GONE);
                inviteLayout.setVisibility(View.GONE);
                promoterContentLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
            });
        }).start();
    }

    /**
     * Sends the trimmed code as JSON in a POST. The button is disabled while the request runs and
     * re-enabled in every posted outcome. On code 0 the page reloads after a 500 ms delay.
     */
    private void bindInviteCode(Context context) {
        // Trimming means input that is only spaces counts as empty.
        String code = etInviteInput.getText().toString().trim();
        if (code.isEmpty()) {
            Toast.makeText(context, "请输入邀请码", Toast.LENGTH_SHORT).show();
            return;
        }
        android.content.SharedPreferences sp = context.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE);
        // No empty-token check is made here. The header is sent as "Bearer " followed by whatever
        // is stored.
        final String token = sp.getString("token", "");

        // Disabling the button stops a second tap from sending another request while this one is
        // running.
        btnBindInvite.setEnabled(false);
        btnBindInvite.setText("绑定中...");

        new Thread(() -> {
            try {
                org.json.JSONObject body = new org.json.JSONObject();
                // The body is a single field, for example {"inviteCode":"AB12"}.
                body.put("inviteCode", code);

                java.net.URL url = new java.net.URL(apiUrl("/api/user/bind-invite"));
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Content-Type", "application/json");
                // setDoOutput is required before getOutputStream can write the POST body.
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                java.io.OutputStream os = conn.getOutputStream();
                // Encoding as UTF-8 matches the JSON content type declared above.
                os.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                os.flush();
                os.close();

                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(
                        conn.getResponseCode() == 200 ? conn.getInputStream() : conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();

                org.json.JSONObject resp = new org.json.JSONObject(sb.toString());
                // A missing code becomes -1, so it is treated as a failure and shows the message,
                // or "操作失败" when that is also missing.
                final int respCode = resp.optInt("code", -1);
                final String msg = resp.optString("message", "操作失败");

                // The toast and button updates need the main thread, so the result is posted.
                handler.post(() -> {
                    if (respCode == 0) {
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                        // On success the reload fills the stored income views, as refresh() does.
                        // The 500 ms delayed call runs on its own Handler, so release() does not
                        // cancel it.
                        inviteLayout.setVisibility(View.GONE);
                        waitLayout.setVisibility(View.VISIBLE);
                        // 延迟500ms再重新拉取数据
                        new Handler(Looper.getMainLooper()).postDelayed(
                            () -> loadUserRoleAndShow(context, tvTodayVal, tvMonthVal), 500);
                    } else {
                        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    }
                    // This runs after both branches, so a failed bind leaves the button ready for
                    // another try.
                    btnBindInvite.setEnabled(true);
                    btnBindInvite.setText("确定，成为推客");
                });
                conn.disconnect();
            } catch (Exception e) {
                // Any failure while sending, reading or parsing restores the button and shows a
                // generic network toast.
                handler.post(() -> {
                    Toast.makeText(context, "网络错误", Toast.LENGTH_SHORT).show();
                    btnBindInvite.setEnabled(true);
                    btnBindInvite.setText("确定，成为推客");
                });
            }
        }).start();
    }

    /**
     * This is a no-op until createView has set mContext. It hides the invite, content and error
     * panels and shows loading before reloading into the stored income views.
     */
    public void refresh() {
        // Before createView, mContext is null and the call returns with no effect.
        if (mContext != null) {
            errorLayout.setVisibility(View.GONE);
            inviteLayout.setVisibility(View.GONE);
            promoterContentLayout.setVisibility(View.GONE);
            waitLayout.setVisibility(View.VISIBLE);
            loadUserRoleAndShow(mContext, tvTodayVal, tvMonthVal);
        }
    }

    /**
     * Adds a bold section heading with the same style as the team and commission titles.
     */
    private void addSectionTitle(LinearLayout parent, Context ctx, String title) {
        TextView tv = new TextView(ctx);
        tv.setText(title);
        tv.setTextSize(17);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(0xFF8A6A15);
        tv.setPadding(dp(ctx, 16), dp(ctx, 16), dp(ctx, 16), dp(ctx, 4));
        parent.addView(tv);
    }

    /**
     * Fetches the team list with the stored token. On code 0 it posts either the member rows or
     * the empty message. Any other code or an exception posts nothing, so the list keeps its
     * previous contents.
     */
    private void loadTeamData(Context context) {
        android.content.SharedPreferences sp = context.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE);
        final String token = sp.getString("token", "");
        new Thread(() -> {
            try {
                java.net.URL url = new java.net.URL(apiUrl("/api/referral/team"));
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(
                        conn.getResponseCode() == 200 ? conn.getInputStream() : conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                org.json.JSONObject json = new org.json.JSONObject(sb.toString());
                // A non-zero code posts no UI update, so the member list and header labels stay as
                // they were.
                if (json.optInt("code") == 0) {
                    org.json.JSONObject data = json.optJSONObject("data");
                    // A missing data object and an empty or absent members array both lead to the
                    // empty message.
                    if (data == null) { handler.post(() -> showEmptyTeam(context)); } else {
                        org.json.JSONArray members = data.optJSONArray("members");
                        if (members != null && members.length() > 0) {
                            handler.post(() -> renderTeamList(context, members));
                        } else {
                            handler.post(() -> showEmptyTeam(context));
                        }
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Clears old rows first, so the empty message replaces a list shown earlier.
     */
    private void showEmptyTeam(Context context) {
        llMemberList.removeAllViews();
        TextView tvEmpty = new TextView(context);
        tvEmpty.setText("暂无团队成员，分享推广链接邀请好友");
        tvEmpty.setTextSize(13);
        tvEmpty.setTextColor(0xFF999999);
        tvEmpty.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
        tvEmpty.setGravity(Gravity.CENTER);
        llMemberList.addView(tvEmpty);
    }

    /**
     * Rebuilds the member list: the header shows the member count and the summed income for today,
     * and each valid member becomes a clickable row. Dividers go between rows only.
     */
    private void renderTeamList(Context context, org.json.JSONArray members) {
        llMemberList.removeAllViews();
        tvTeamCount.setText("团队 " + members.length() + " 人");
        double totalToday = 0;
        for (int i = 0; i < members.length(); i++) {
            // The sum uses optDouble, so fractions are kept. A member whose entry cannot be read
            // adds nothing.
            try { totalToday += members.getJSONObject(i).optDouble("todayIncomeCoins", 0); } catch (Throwable t) {}
        }
        // The total is printed with Double's own formatting: 5 and 2.5 give "7.5", and 3 alone
        // gives "3.0".
        tvCommissionTotal.setText("今日佣金 " + totalToday + "金币");
        for (int i = 0; i < members.length(); i++) {
            // A member that throws while being read or drawn is skipped without a row.
            try {
                org.json.JSONObject m = members.getJSONObject(i);
                // When nickName is absent, the fallback is "用户" followed by the id, for example
                // "用户42".
                String nickName = m.optString("nickName", "用户" + m.optInt("id", 0));
                int coins = m.optInt("totalEarnedCoins", 0);
                int todayCoins = m.optInt("todayIncomeCoins", 0);
                // Only level 1, which is also the default when level is missing, has no tag. Any
                // other level shows "[二级] ".
                String levelTag = m.optInt("level", 1) == 1 ? "" : "[二级] ";

                // Copied into effectively final locals so the click lambda can capture this
                // member's values.
                int memberId = m.optInt("id", 0);
                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));
                row.setBackgroundColor(0xFFFFFFFF);
                row.setClickable(true);
                // The tap opens the member detail screen with the id, display name and total coins
                // as extras.
                row.setOnClickListener(v -> {
                    Intent intent = new Intent(context, MemberDetailActivity.class);
                    intent.putExtra("memberId", memberId);
                    intent.putExtra("memberName", nickName);
                    intent.putExtra("totalCoins", coins);
                    context.startActivity(intent);
                });
                TextView tvName = new TextView(context);
                tvName.setText(levelTag + nickName);
                tvName.setTextSize(14);
                tvName.setTextColor(0xFF141414);
                tvName.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                row.addView(tvName);
                TextView tvStats = new TextView(context);
                tvStats.setText("累计" + coins + "金币 · 今日+" + todayCoins + "金币");
                tvStats.setTextSize(12);
                tvStats.setTextColor(0xFF999999);
                row.addView(tvStats);
                llMemberList.addView(row);
                // No divider follows the last index, so the list has no trailing line.
                if (i < members.length() - 1) {
                    View divider = new View(context);
                    divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    divider.setBackgroundColor(0xFFE5E5E5);
                    llMemberList.addView(divider);
                }
            } catch (Throwable t) {}
        }
    }

    /**
     * Fetches commission records the same way loadTeamData fetches members. Code 0 with records
     * renders rows, code 0 without records shows the empty message, and other codes or exceptions
     * leave the list unchanged.
     */
    private void loadCommissionData(Context context) {
        android.content.SharedPreferences sp = context.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE);
        final String token = sp.getString("token", "");
        new Thread(() -> {
            try {
                java.net.URL url = new java.net.URL(apiUrl("/api/referral/commission"));
                java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(
                        conn.getResponseCode() == 200 ? conn.getInputStream() : conn.getErrorStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
                org.json.JSONObject json = new org.json.JSONObject(sb.toString());
                if (json.optInt("code") == 0) {
                    org.json.JSONObject data = json.optJSONObject("data");
                    // A missing data object gives a null list, which takes the empty-message
                    // branch.
                    org.json.JSONArray list = data != null ? data.optJSONArray("list") : null;
                    if (list != null && list.length() > 0) {
                        handler.post(() -> renderCommissionList(context, list));
                    } else {
                        // Clears first, so an earlier list is replaced by the message.
                        handler.post(() -> {
                            llCommissionList.removeAllViews();
                            TextView tvEmpty = new TextView(context);
                            tvEmpty.setText("暂无佣金记录");
                            tvEmpty.setTextSize(13);
                            tvEmpty.setTextColor(0xFF999999);
                            tvEmpty.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));
                            tvEmpty.setGravity(Gravity.CENTER);
                            llCommissionList.addView(tvEmpty);
                        });
                    }
                }
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Each record becomes a two-line row: the source and amount on top, then the time, settlement
     * status and order type.
     */
    private void renderCommissionList(Context context, org.json.JSONArray list) {
        llCommissionList.removeAllViews();
        for (int i = 0; i < list.length(); i++) {
            try {
                org.json.JSONObject c = list.getJSONObject(i);
                String fromNick = c.optString("fromNick", "用户");
                int comm = c.optInt("commission", 0);
                String level = c.optString("level", "1");
                String orderType = c.optString("orderType", "ad");
                String settleStatus = c.optString("settleStatus", "pending");
                String createdAt = c.optString("createdAt", "");
                // For a string like "YYYY-MM-DDThh:mm:ss", the T becomes a space and the first 16
                // characters are kept, which drops the seconds. Values shorter than 16 characters
                // are shown as they are.
                if (createdAt.length() >= 16) createdAt = createdAt.replace("T", " ").substring(0, 16);

                LinearLayout row = new LinearLayout(context);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 10));
                row.setBackgroundColor(0xFFFFFFFF);

                // 第一行：来源 + 佣金金额
                LinearLayout topRow = new LinearLayout(context);
                topRow.setOrientation(LinearLayout.HORIZONTAL);
                TextView tvFrom = new TextView(context);
                // Only level "2" appends "(间推)". An empty nickname falls back to "用户".
                tvFrom.setText((fromNick != null && !fromNick.isEmpty() ? fromNick : "用户") + ("2".equals(level) ? "(间推)" : ""));
                tvFrom.setTextSize(14);
                tvFrom.setTextColor(0xFF141414);
                tvFrom.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                TextView tvComm = new TextView(context);
                // Only "settled" shows 已结算. Every other value, including the "pending" default,
                // shows 待结算.
                String statusText = "settled".equals(settleStatus) ? "已结算" : "待结算";
                tvComm.setText("+" + comm + "金币");
                tvComm.setTextColor(0xFFF2C53C);
                tvComm.setTextSize(18);
                tvComm.setTypeface(null, Typeface.BOLD);
                topRow.addView(tvFrom);
                topRow.addView(tvComm);

                // 第二行：时间 + 状态 + 类型
                TextView tvInfo = new TextView(context);
                // The order type is shown raw, "ad" when absent. An empty time leaves the line
                // starting with " · ".
                tvInfo.setText((createdAt != null && !createdAt.isEmpty() ? createdAt : "") + " · " + statusText + " · " + orderType);
                tvInfo.setTextSize(11);
                tvInfo.setTextColor(0xFF999999);
                LinearLayout.LayoutParams lpInfo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                tvInfo.setLayoutParams(lpInfo);

                row.addView(topRow);
                row.addView(tvInfo);
                llCommissionList.addView(row);

                // Dividers go between records only, as in the member list.
                if (i < list.length() - 1) {
                    View divider = new View(context);
                    divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    divider.setBackgroundColor(0xFFE5E5E5);
                    llCommissionList.addView(divider);
                }
            } catch (Throwable t) {}
        }
    }

    /**
     * Copies the cached fields into the labels. It must run on the main thread after the fields
     * are written, which the post in loadUserRoleAndShow ensures.
     */
    private void updateAllUI(TextView tvToday, TextView tvMonth) {
        tvCodeText.setText(inviteCode.isEmpty() ? "暂无推广码" : inviteCode);
        tvDirectVal.setText(String.valueOf(directCount));
        tvIndirectVal.setText(String.valueOf(indirectCount));
        tvTeamVal.setText(String.valueOf(teamSize));
        // Doubles print with Java formatting, so 0 shows "0.0金币" and 12.5 shows "12.5金币",
        // replacing the "¥ 0.00" placeholder.
        if (tvToday != null) tvToday.setText(todayCommission + "金币");
        if (tvMonth != null) tvMonth.setText(monthCommission + "金币");
    }

    /**
     * Returns a blank full-width View one dp high.
     */
    private View createSpacer(Context ctx) {
        View v = new View(ctx);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 1)));
        return v;
    }

    /** The backend's base comes from the mba.api system property, read at each request. */
    private static String apiUrl(String path) {
        return System.getProperty("mba.api", "https://app.example") + path;
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel. At density 2.75, 24 dp gives 66.5,
     * which truncates to 66 px.
     */
    private int dp(Context ctx, int dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Sets the flag and drops the handler's queued work. Posts that have already run are not
     * undone.
     */
    public void release() {
        released = true;
        // A null token removes every pending callback and message on this handler, including
        // queued results from the loader threads that have not run yet.
        try { handler.removeCallbacksAndMessages(null); } catch (Throwable t) {}
    }
}

package com.rennovan.mba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rennovan.mba.stub.BackendStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Runs the promoter screen from MainActivity's launcher entry against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // The panels under the screen's root, in the order PromoterFragment adds them.
    private static final int LOADING = 0, ERROR = 1, INVITE = 2, CONTENT = 3;

    private static final String DATA = String.join("\n",
            "user\t1\ttok-p\t老王\tpromoter\tP1CODE\t-\t0\t0",
            "user\t2\ttok-a\t小李\tuser\tA2CODE\t1\t120\t3",
            "user\t3\ttok-b\t小张\tuser\t-\t1\t80\t4",
            "user\t4\ttok-c\t小赵\tuser\t-\t2\t50\t1",
            "user\t5\ttok-u\t新人\tuser\t-\t-\t0\t0",
            "user\t6\ttok-q\t孤客\tpromoter\tQ6CODE\t-\t0\t0",
            "commission\t1\t2\t10\tad\tpending\t2026-12-14T09:30:00",
            "commission\t1\t4\t5\ttask\tsettled\t2026-12-15T10:20:30",
            "commission\t1\t3\t7\tad\tpending\t2026-12-13T08:00:00",
            "commission\t1\t2\t4\tad\tsettled\t" + LocalDate.now() + "T08:00:00");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<HttpServer> servers = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private Activity activity;

    @Before
    public void startStandIn() throws Exception {
        System.setProperty("mba.api", "http://127.0.0.1:" + serve(0).getAddress().getPort());
    }

    @After
    public void stopStandIn() {
        System.clearProperty("mba.api");
        for (HttpServer s : servers) s.stop(0);
    }

    @Test
    public void launcherStartsMainActivityWithInviteFormWhenNoToken() {
        start(null);
        assertEquals(MainActivity.class.getName(), launchIntent().getComponent().getClassName());
        assertNotNull(shown("您还不是推客"));
        assertEquals(List.of(INVITE), visiblePanels());
    }

    @Test
    public void overviewShowsCodeCountsAndFigures() {
        start("tok-p");
        waitUntil(() -> shown("P1CODE") != null);
        assertEquals("2", cell("直推", 0));
        assertEquals("1", cell("间推", 0));
        assertEquals("3", cell("团队", 0));
        assertEquals("4.0金币", cell("今日推客佣金", 1));
        assertEquals("26.0金币", cell("本月累计", 1));
        assertEquals(List.of(CONTENT), visiblePanels());
    }

    @Test
    public void bindChecksBlankShowsRefusalAndReloadsIntoPromoterOnSuccess() {
        start("tok-u");
        waitUntil(() -> shown("您还不是推客") != null);
        TextView bind = shown("确定，成为推客");
        bind.performClick();
        assertEquals("请输入邀请码", ShadowToast.getTextOfLatestToast());
        assertTrue(bind.isEnabled());

        EditText input = (EditText) find(activity.getWindow().getDecorView(), v -> v instanceof EditText);
        input.setText("NOPE");
        bind.performClick();
        waitUntil(() -> "邀请码不存在".equals(ShadowToast.getTextOfLatestToast()) && bind.isEnabled());
        assertEquals(List.of(INVITE), visiblePanels());

        input.setText(" P1CODE ");
        bind.performClick();
        waitUntil(() -> "绑定成功".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitUntil(() -> shown("MBA5") != null);
        assertEquals(List.of(CONTENT), visiblePanels());
        assertEquals("0.0金币", cell("今日推客佣金", 1));
        assertEquals("0.0金币", cell("本月累计", 1));
    }

    @Test
    public void teamListShowsRowsCountAndTodaySumOrPlaceholder() {
        start("tok-p");
        waitUntil(() -> shown("[二级] 小赵") != null);
        TextView li = shown("小李");
        ViewGroup list = (ViewGroup) li.getParent().getParent();
        assertEquals(5, list.getChildCount()); // three rows, two dividers
        assertNotNull(shown("小张"));
        assertEquals("累计120金币 · 今日+3金币", cell("小李", 1));
        assertNotNull(shown("团队 3 人"));
        assertNotNull(shown("今日佣金 8.0金币"));

        start("tok-q");
        waitUntil(() -> shown("暂无团队成员，分享推广链接邀请好友") != null);
    }

    @Test
    public void commissionListShowsRowsOrPlaceholder() {
        start("tok-p");
        waitUntil(() -> shown("小赵(间推)") != null);
        assertEquals("+5金币", cell("小赵(间推)", 1));
        assertNotNull(shown("2026-12-15 10:20 · 已结算 · task"));
        assertNotNull(shown("+10金币"));
        assertNotNull(shown("2026-12-14 09:30 · 待结算 · ad"));

        start("tok-q");
        waitUntil(() -> shown("暂无佣金记录") != null);
    }

    @Test
    public void codeBoxAndCopyButtonPutCodeOnClipboard() {
        start("tok-p");
        waitUntil(() -> shown("P1CODE") != null);
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ((View) shown("P1CODE").getParent()).performClick();
        assertEquals("P1CODE", cm.getPrimaryClip().getItemAt(0).getText().toString());
        cm.clearPrimaryClip();
        shown("复制推广码").performClick();
        assertEquals("P1CODE", cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void shareStartsChooserWithCodeAndDownloadLink() {
        start("tok-p");
        waitUntil(() -> shown("P1CODE") != null);
        shown("分享推广链接").performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("推广码：P1CODE") && text.contains("https://app.example/download?code=P1CODE"));
    }

    @Test
    public void destroyingDropsQueuedOverviewAnswer() throws Exception {
        prefs().edit().putString("token", "tok-p").commit();
        // Created only: setup() would idle the main looper and could run the answer before the destroy.
        controller = Robolectric.buildActivity(MainActivity.class, launchIntent()).create();
        activity = controller.get();
        long end = System.currentTimeMillis() + 10_000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertFalse("the overview's answer was never queued", shadowOf(Looper.getMainLooper()).isIdle());
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel(CONTENT).getVisibility());
    }

    @Test
    public void retryAfterNetworkErrorShowsPromoterContent() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("mba.api", "http://127.0.0.1:" + port);
        start("tok-p");
        waitUntil(() -> visiblePanels().equals(List.of(ERROR)));

        serve(port);
        shown("点击重试").performClick();
        waitUntil(() -> visiblePanels().equals(List.of(CONTENT)) && shown("P1CODE") != null);
    }

    @Test
    public void unknownTokenIsDroppedWithToastAndRetryShowsInviteForm() {
        start("tok-gone");
        waitUntil(() -> visiblePanels().equals(List.of(ERROR)));
        assertFalse(prefs().contains("token"));
        assertEquals("登录信息无效，请重新登录", ShadowToast.getTextOfLatestToast());

        shown("点击重试").performClick();
        assertEquals(List.of(INVITE), visiblePanels());
    }

    @Test
    public void tokenExpiryActsOnlyOn401AndFallsBackToDefaultMessage() {
        prefs().edit().putString("token", "tok-p").commit();
        AuthUtil.checkTokenExpiry(RuntimeEnvironment.getApplication(), 500, "服务器错误");
        assertTrue(prefs().contains("token"));
        assertEquals(0, ShadowToast.shownToastCount());
        AuthUtil.checkTokenExpiry(RuntimeEnvironment.getApplication(), 401, "");
        assertFalse(prefs().contains("token"));
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappingMemberOpensDetailWithItsExtras() {
        start("tok-p");
        waitUntil(() -> shown("团队 3 人") != null);
        ((View) shown("小李").getParent()).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(MemberDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(2, detail.getIntExtra("memberId", 0));
        assertEquals("小李", detail.getStringExtra("memberName"));
        assertEquals(120, detail.getIntExtra("totalCoins", 0));

        activity = Robolectric.buildActivity(MemberDetailActivity.class, detail).setup().get();
        assertNotNull(shown("小李"));
        assertNotNull(shown("ID：2"));
        assertNotNull(shown("累计120金币"));
    }

    private HttpServer serve(int port) throws Exception {
        File data = tmp.newFile();
        Files.writeString(data.toPath(), DATA);
        HttpServer server = BackendStandIn.serve(port, data.toPath());
        servers.add(server);
        return server;
    }

    private android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("qqhk_data", Context.MODE_PRIVATE);
    }

    private Intent launchIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.rennovan.mba");
    }

    /** Saves the token as the app's sign-in would, then starts the launcher activity. */
    private void start(String token) {
        prefs().edit().putString("token", token).commit();
        controller = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
        activity = controller.get();
    }

    private void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private ViewGroup panel(int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        return (ViewGroup) root.getChildAt(index);
    }

    private List<Integer> visiblePanels() {
        List<Integer> visible = new ArrayList<>();
        for (int i = LOADING; i <= CONTENT; i++) {
            if (panel(i).getVisibility() == View.VISIBLE) visible.add(i);
        }
        return visible;
    }

    /** The text of the child at index in the same container as the shown label. */
    private String cell(String label, int index) {
        return ((TextView) ((ViewGroup) shown(label).getParent()).getChildAt(index)).getText().toString();
    }

    private TextView shown(String text) {
        return (TextView) find(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(text));
    }

    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), p);
                if (found != null) return found;
            }
        }
        return null;
    }
}

package com.garmevia.seen.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garmevia.seen.MenuActivity;
import com.garmevia.seen.R;
import com.garmevia.seen.StartApp;
import com.garmevia.seen.WorldFragment;
import com.garmevia.seen.view.SnackView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.AuthTestHook;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GameServer;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Steps of the World jobs as a user takes them, from the app's start: the menu's World tab, the
 * register screen, sign in, enter and sign out. Each test starts from fresh stand-ins.
 */
public class World8App {
    public static MenuActivity menu;
    public static WorldFragment world;
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    /** Fresh stand-ins and no cached profile, then the app up to its World tab. */
    public static WorldFragment start() throws Exception {
        GameServer.reset();
        for (String name : new String[] {"profile", "profilePic"}) {
            Field f = WorldFragment.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }

        menu = StartApp.menu();
        LinearLayout tabs = menu.findViewById(R.id.llyMenuTabs);
        tabs.getChildAt(3).performClick();
        idle();
        world = (WorldFragment) menu.getSupportFragmentManager().findFragmentByTag("tab3");
        return world;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();
    }

    public static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
        idle();
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** The World tab's register button, then the register screen filled in and sent. */
    public static WorldRegisterActivity register(String email, String pass, String name) {
        type(world.getView(), R.id.etxFwEmail, email);
        click(world.getView(), R.id.txtFwBtnRight);
        WorldRegisterActivity reg = (WorldRegisterActivity) open(menu);

        View root = reg.getWindow().getDecorView();
        type(root, R.id.etxWrPassword, pass);
        type(root, R.id.etxWrUsername, name);
        click(root, R.id.txtWrBtnRegister);
        return reg;
    }

    public static void signIn(String email, String pass) {
        type(world.getView(), R.id.etxFwEmail, email);
        type(world.getView(), R.id.etxFwPassword, pass);
        click(world.getView(), R.id.txtFwBtnLeft);
        // The footer with the user's name comes a second after the sign-in
        idle(1000);
    }

    public static void signOut() {
        click(world.getView(), R.id.txtFwBtnRight);
        idle();
    }

    /** Registers, follows the mail's link and signs out: an account ready to sign in. */
    public static String account(String email, String name) {
        register(email, "secret1", name);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        AuthTestHook.followVerificationLink(email);
        FirebaseAuth.getInstance().getCurrentUser().reload();
        idle();
        signOut();
        return uid;
    }

    /** An account whose owner never opened the verification mail, signed in. */
    public static String unverified(String email, String name) {
        SharedFunction createProfile = new SharedFunction(SharedFunction.REQ_CREATE_PROFILE, email, name);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        idle();
        createProfile.execute();
        idle(1000);
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** Enter on the World tab: the home screen it opens, or null. */
    public static WorldHomeActivity enter() {
        click(world.getView(), R.id.txtFwBtnLeft);
        idle();
        Activity next = open(menu);
        return next instanceof WorldHomeActivity ? (WorldHomeActivity) next : null;
    }

    /** The activity that this one started last, created and resumed; null if none. */
    public static Activity open(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) return null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, next).setup();
            controllers.put(controller.get(), controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Back to an activity that was covered by another. */
    public static void resume(Activity a) {
        controllers.get(a).pause().resume();
        idle();
    }

    /** Away from an activity and back to it: it is stopped and started again. */
    public static void away(Activity a) {
        controllers.get(a).pause().stop().restart().start().resume();
        idle();
    }

    public static String snack() {
        return ((SnackView) menu.findViewById(R.id.snackMenu)).getContent();
    }

    public static MaterialDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof MaterialDialog && d.isShowing() ? (MaterialDialog) d : null;
    }

    public static void press(DialogAction action) {
        dialog().getActionButton(action).performClick();
        idle();
    }

    /** An account signed in and in Story World: its home screen. */
    public static WorldHomeActivity home(String email, String name) {
        account(email, name);
        return login(email);
    }

    public static WorldHomeActivity login(String email) {
        signIn(email, "secret1");
        return enter();
    }

    /** A story of the author as the server keeps it after publishing. */
    public static void story(String authorUid, String author, String id, String title, boolean nsfw) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("title", title);
        s.put("desc", "A story");
        s.put("authorId", authorUid);
        s.put("author", author);
        s.put("genre", 3);
        s.put("rev", 1);
        s.put("nsfw", nsfw);
        s.put("state", 1);
        s.put("flow", 1);
        s.put("timestamp", System.currentTimeMillis());
        s.put("publishTime", System.currentTimeMillis());
        write("stories/" + id, s);
        write("users/" + authorUid + "/stories/" + id, true);
    }

    /** The home's first group, as its list shows it. */
    public static RecyclerView firstGroup(WorldHomeActivity home) {
        ViewPager pager = home.findViewById(R.id.viewPagerWh);
        SharedGroupFragment f = (SharedGroupFragment) ((androidx.fragment.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(0);
        return f.getView().findViewById(R.id.ssrvFsg);
    }

    /** A story's page, opened from the home's first group. */
    public static WorldStoryActivity storyPage(WorldHomeActivity home, String title) {
        row(firstGroup(home), title).performClick();
        idle();
        return (WorldStoryActivity) open(home);
    }

    /** The author card of a story page: the author's profile. */
    public static WorldProfileActivity authorProfile(WorldStoryActivity page) {
        page.openAuthorProfile(null);
        idle();
        return (WorldProfileActivity) open(page);
    }

    /** A drawer item of the home screen, and the screen it opens. */
    public static Activity drawer(WorldHomeActivity home, int itemId) {
        ((NavigationView) home.findViewById(R.id.navWorld)).getMenu().performIdentifierAction(itemId, 0);
        idle();
        return open(home);
    }

    /** The moderator's long press on a story's dislike count: the server's role check. */
    public static void roleCheck(WorldStoryActivity page) {
        page.findViewById(R.id.txtWstoryInfoDown).performLongClick();
        idle();
    }

    /** The row of a list that shows this text, laid out first. */
    public static View row(RecyclerView rv, String text) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        for (int i = 0; i < rv.getChildCount(); i++)
            if (find(rv.getChildAt(i), text) != null) return rv.getChildAt(i);
        return null;
    }

    /** The row at an adapter position, laid out first. */
    public static View row(RecyclerView rv, int position) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        return h == null ? null : h.itemView;
    }

    /** The shown view under root with this text, or null. */
    public static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** Picks an item of the list dialog on screen. */
    public static void choose(String item) {
        MaterialDialog d = dialog();
        d.onItemSelected(d, new View(d.getContext()), d.getItems().indexOf(item), item, false);
        idle();
    }

    /** What the database holds at path now. */
    public static Object read(String path) {
        Object[] box = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                box[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return box[0];
    }

    public static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }
}

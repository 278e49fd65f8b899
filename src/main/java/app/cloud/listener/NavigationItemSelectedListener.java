package app.cloud.listener;

import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.fenvetra.android.cloud.activity.WolframCloudContentActivity;
import com.google.android.material.navigation.NavigationView;

/**
 * Drawer menu taps: the position of the item in the sections submenu (the last top-level item) is
 * the section index showSection takes.
 */
public final class NavigationItemSelectedListener implements NavigationView.OnNavigationItemSelectedListener {
    public final WolframCloudContentActivity activity;

    public NavigationItemSelectedListener(final WolframCloudContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
        final Menu menu = activity.navigationView.getMenu();
        final Menu sections = menu.getItem(menu.size() - 1).getSubMenu();

        for (int index = 0; index < sections.size(); index++) {
            if (sections.getItem(index) == item) {
                // create notebook (9) and documentation (10) open on top of the list: the list
                // section stays the checked one
                final boolean isListSection = index != 9 && index != 10;

                if (isListSection) {
                    activity.checkedNavIndex = index;
                    activity.checkedMenuItem = item;
                    item.setChecked(true);
                }

                activity.drawerLayout.closeDrawers();
                activity.showSection(index);

                return isListSection;
            }
        }

        return false;
    }
}

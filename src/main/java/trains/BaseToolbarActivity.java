/*
 * Base activity that sets the shared activity_basic layout in onCreate and lets subclasses add a
 * toolbar and place their own content inside that layout's scroll view.
 */
package trains;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import eu.ralmetix.oraritrenitalia.R;

public abstract class BaseToolbarActivity extends AppCompatActivity {

    /**
     * Must run after onCreate has set the layout, since both views are looked up in it. The title
     * is the string resource lowercased with the default locale.
     */
    public void setupToolbar(int titlestring, int contentlayout) {
        final Toolbar toolbar=findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.logo_short);
        toolbar.setTitle(getResources().getString(titlestring).toLowerCase());

        setSupportActionBar(toolbar);

        final ScrollView scrollview=findViewById(R.id.scrollview);
        final LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated content to the scroll view. A ScrollView accepts one direct child,
        // so this is meant to run once.
        inflater.inflate(contentlayout, scrollview, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_basic);

    }
}

package pl.mb.modlitewnik.intent;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import pl.mb.modlitewnik.AMainList;
import pl.mb.modlitewnik.R;
import pl.mb.modlitewnik.ToolbarActivity;

/**
 * One intention. Action "edit" returns a new title and content to AIntent; action "view" shows
 * the intention with the local id in extra "id", marks it read, and offers delete for one's own
 * and spam for another's.
 */
public class AIntentItem extends AppCompatActivity implements View.OnClickListener {
    IntentPrayer p = null;
    EditText title;
    EditText content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intent_item);

        Toolbar toolbar = ToolbarActivity.install(this, R.string.menu_intent);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.button1).getRootView().setBackgroundColor(AMainList.cTlo);

        title = findViewById(R.id.editTitle);
        content = findViewById(R.id.editContent);
        title.setTextColor(AMainList.cF1);
        content.setTextColor(AMainList.cF1);
        Button b = findViewById(R.id.button1);
        b.setOnClickListener(this);

        if ("view".equals(getIntent().getAction())) {
            if (AIntent.intentDB != null) p = AIntent.intentDB.get(getIntent().getLongExtra("id", -1));
            if (p == null) {
                finish();
                return;
            }
            title.setText(p.title);
            content.setText(p.content);
            title.setEnabled(false);
            content.setEnabled(false);
            b.setText(p.user ? R.string.intent_delete : R.string.intent_spam);
            queue(UpdateIntent.TYP_READ);
        } else b.setText(R.string.intent_save);
    }

    void queue(int typ) {
        UpdateIntent u = new UpdateIntent(p.id, typ, true);
        u.updateView = true;
        AIntent.intentDB.toUpdate(u);
    }

    @Override
    public void onClick(View view) {
        if (p != null) {
            queue(p.user ? UpdateIntent.TYP_DEL : UpdateIntent.TYP_SPAM);
        } else {
            Intent data = new Intent();
            data.putExtra("title", title.getText().toString());
            data.putExtra("content", content.getText().toString());
            setResult(RESULT_OK, data);
        }
        finish();
    }
}

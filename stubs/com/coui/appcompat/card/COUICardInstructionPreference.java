// Stand-in for the COUI library's COUICardInstructionPreference: a card showing instruction items (title, summary, captioned pictures).
package com.coui.appcompat.card;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.preference.PreferenceViewHolder;
import com.coui.appcompat.preference.COUIPreference;
import com.support.appcompat.R;
import java.util.ArrayList;
import java.util.List;
import x0.c_2;
import x0.h_2;

public class COUICardInstructionPreference extends COUIPreference {
    private final List<c_2> items = new ArrayList<>();

    public COUICardInstructionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.coui_card_instruction_preference);
    }

    /** Sets the instruction items shown in the card. */
    public void j1(List<? extends c_2> list) {
        items.clear();
        items.addAll(list);
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ViewGroup container = (ViewGroup) holder.findViewById(R.id.coui_card_instruction_container);
        if (container == null) {
            return;
        }
        container.removeAllViews();
        Context context = container.getContext();
        for (c_2 item : items) {
            addText(container, item.getTitle(), android.R.style.TextAppearance_Material_Subhead);
            addText(container, item.getSummary(), android.R.style.TextAppearance_Material_Body1);
            if (item instanceof h_2) {
                h_2 images = (h_2) item;
                LinearLayout row = new LinearLayout(context);
                Integer[] ids = images.getImageResIds();
                for (int i = 0; i < ids.length; i++) {
                    LinearLayout cell = new LinearLayout(context);
                    cell.setOrientation(LinearLayout.VERTICAL);
                    cell.setGravity(Gravity.CENTER_HORIZONTAL);
                    ImageView image = new ImageView(context);
                    image.setImageResource(ids[i]);
                    image.setAdjustViewBounds(true);
                    cell.addView(image);
                    if (images.getDescriptions() != null && i < images.getDescriptions().size()) {
                        addText(cell, images.getDescriptions().get(i), android.R.style.TextAppearance_Material_Caption);
                    }
                    row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                }
                container.addView(row);
            }
        }
    }

    private static void addText(ViewGroup parent, String text, int appearance) {
        if (text == null) {
            return;
        }
        TextView view = new TextView(parent.getContext());
        view.setTextAppearance(appearance);
        view.setText(text);
        parent.addView(view);
    }
}

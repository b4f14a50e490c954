package com.projects.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.db.Database;
import com.dto.ItemDTO;
import com.parse.ParseUser;
import com.tallevik.common.asyntask.TallevikAsyncTask;
import com.tallevik.mobile.R;

import util.UserUtil;

/**
 * The item form of EditItemActivity for an item that does not exist yet: it starts empty, owned
 * by the current user, and is created on Parse (photos uploaded) when sent. Finishes with RESULT_OK.
 */
public class NewItemActivity extends EditItemActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ItemDTO item = new ItemDTO();
        item.setItem_detail("");
        item.getOwnerDTO().setOwnerName(UserUtil.getCurrentUserName());
        item.getOwnerDTO().setOwnerPhoneNumber(ParseUser.getCurrentUser().getString(Database.WithinApp.phoneNumber));
        getIntent().putExtra(Database.WithinApp.item, item);
        super.onCreate(savedInstanceState);

        // the form shows what the item holds: nothing yet, not "0.0"
        ((EditText) findViewById(R.id.txtItemPrice)).setText("");
        getActionBar().setTitle(R.string.new_item);
        ((Button) findViewById(R.id.btnSend)).setText(R.string.add_item);
        findViewById(R.id.btnMarkSold).setVisibility(View.GONE);
        findViewById(R.id.btnUnPublish).setVisibility(View.GONE);
    }

    @Override
    protected void saveItem(ItemDTO item, TallevikAsyncTask<ItemDTO> asyncTask) {
        Database.createItem(item, asyncTask);
    }
}

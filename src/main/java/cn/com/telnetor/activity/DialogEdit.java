/*
 * A reusable single-field edit dialog. It takes an initial text, a title and an input mode from
 * the launching intent's extras and shows the text in an editable field. Confirming returns the
 * edited text to the caller as the "str" extra with RESULT_OK. Cancel finishes without setting a
 * result.
 */
package cn.com.telnetor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.telnetor.R;

public class DialogEdit extends BaseActivity implements View.OnClickListener {
    private Button           btnBack;
    private EditText         et_fhead;
    private String           str;
    private String           titleStr;
    private TextView         tvTitle;
    private Button           tvRight;             // 标题右边Button的子view
    private int              type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras, because getExtras() is dereferenced directly. A
        // missing "str" or "titleStr" key yields null, which TextView.setText shows as empty.
        str = getIntent().getExtras().getString("str");
        titleStr = getIntent().getExtras().getString("titleStr");
        // getInt returns 0 when "type" is absent. Only 1 changes the field's input behaviour.
        type = getIntent().getExtras().getInt("type");
        init();
    }

    private void init() {
        et_fhead = (EditText) findViewById(R.id.et_fhead);
        tvTitle = (TextView) findViewById(R.id.title);
        tvRight = (Button) findViewById(R.id.sure);
        btnBack = (Button) findViewById(R.id.cancel);
        tvTitle.setText(titleStr);
        tvRight.setText(R.string.devicelist_rightsuccess);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        tvRight.setOnClickListener(this);
        et_fhead.setText(str);
        // Type 1 restricts the field to plain digits. Any other value keeps the input type
        // declared in the layout.
        if(type==1){
            et_fhead.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // This puts the cursor after the prefilled text, so typing appends to it instead of
        // inserting at the start.
        Editable etable = et_fhead.getText();
        Selection.setSelection(etable, etable.length());

    }

    @Override
    public void onClick(View v) {
        // The launching intent is reused as the result. The caller gets back its own "titleStr"
        // and "type" extras alongside the overwritten "str".
        Intent intent = getIntent();
        switch (v.getId()) {
            case R.id.cancel:
                finish();
                break;
            case R.id.sure:
                intent.putExtra("str", et_fhead.getText().toString());
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected int getRootLayoutId() {
        return R.layout.pop_update;
    }

}

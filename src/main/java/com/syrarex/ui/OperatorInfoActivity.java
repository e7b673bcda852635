/*
 * Lets the user pick a province, city, operator, brand and monthly settlement day through
 * single-choice dialogs, and stores each pick as an index through Helper. initData restores the
 * stored indexes and turns them into button texts from the string arrays. The province index
 * chooses a city array from citys, and the operator index chooses a brand array from brands. Each
 * dialog listener updates the index, the matching button and the cached strings, then persists the
 * change. When the activity is destroyed, the cached city, operator and brand strings are joined
 * into one OPERATOR_INFO entry.
 */
package com.syrarex.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import butterknife.Bind;

import com.entity.AdsTrafficStatistics;
import com.syrarex.MainActivity;
import com.syrarex.R;
import com.extdata.Helper;
import com.utils.ScaleUtils;

public class OperatorInfoActivity extends BaseActivity implements View.OnClickListener {

    Context mContext;
    public static final String PROVINCE = "PROVINCE"; //省份
    public static final String CITY     = "CITY";     //城市
    public static final String OPERATOR = "OPERATOR"; //运营商
    public static final String BRAND    = "BRAND";    //品牌
    public static final String DATE    = "DATE";      //结算日
    /**
     * Written only in onDestroy, using the two characters cut from the operator text for the
     * middle part.
     */
    public static final String OPERATOR_INFO = "OPERATOR_INFO"; //格式是: 城市-运营商-品牌

    @Bind(R.id.btn_city)      Button btn_city;
    @Bind(R.id.btn_operator)  Button btn_operator;
    @Bind(R.id.btn_save)      Button btn_save;
    @Bind(R.id.btn_province)  Button btn_province;
    @Bind(R.id.btn_day_final) Button btn_day_final;
    @Bind(R.id.btn_brand)     Button btn_brand;

    /**
     * -1 marks that the height has not been read yet, so onWindowFocusChanged reads it once.
     */
    private int mStatusBarHeight = -1;//状态栏高度
    AlertDialog mDialog;
    /**
     * Titles are taken by position in the same order as the DialogType cases that use them.
     */
    private final String titles[] = {"选择省份","选择城市","选择运营商","选择品牌","月结算日"};

    enum DialogType{
        DIALOG_PROVINCE, DIALOG_CITY, DIALOG_OPERATOR, DIALOG_BRAND, DIALOG_DATE,
    }

    /**
     * Indexed by the province index, so entry n must be the city array for the nth entry of
     * R.array.provinces. The default province index 24 lands on citys_shanghai, matching the
     * default mCityStr.
     */
    static final int citys[] = {
            R.array.citys_anhui,
            R.array.citys_beijing,
            R.array.citys_chongqing,
            R.array.citys_fujian,
            R.array.citys_gansu,
            R.array.citys_guangdong,
            R.array.citys_guangxi,
            R.array.citys_guizhou,
            R.array.citys_hainan,
            R.array.citys_hebei,
            R.array.citys_henan,
            R.array.citys_heilongjiang,
            R.array.citys_hubei,
            R.array.citys_hunan,
            R.array.citys_jilin,
            R.array.citys_jiangsu,
            R.array.citys_jiangxi,
            R.array.citys_liaoning,
            R.array.citys_neimenggu,
            R.array.citys_ningxia,
            R.array.citys_qinghai,
            R.array.citys_shandong,
            R.array.citys_shanxi,
            R.array.citys_shanxi1,
            R.array.citys_shanghai,
            R.array.citys_sichuan,
            R.array.citys_tianjing,
            R.array.citys_xizang,
            R.array.citys_xinjiang,
            R.array.citys_yunnan,
            R.array.citys_zhejiang,
    } ;

    /**
     * Indexed by the operator index, so the order must follow R.array.operators; an operator index
     * of 3 or more would run past this three-entry table.
     */
    static final int brands[] = {
             R.array.brands_mobile, R.array.brands_unicom,R.array.brands_telecom
    } ;

    @Override
    public void setView() {
        setContentView(R.layout.activity_operator_info);
        Helper.initSystemBar(this);
    }

    @Override
    public void initView() {
        // Scales the whole view tree under rl_operator_info by the factor that MainActivity
        // provides.
        ScaleUtils.scaleViewAndChildren(findViewById(R.id.rl_operator_info), MainActivity.getScale(), 0);
    }

    @Override
    public void setListener() {

    }
    /**
     * Selected positions in the province, city, operator, brand and dates arrays; initData
     * overwrites them with the stored values.
     */
    int mProvinceIndex = 0;
    int mCityIndex     = 0;
    int mOperatorIndex = 0;
    int mBrandIndex    = 0;
    int mDateIndex     = 0;
    /**
     * Cached texts of the current picks, which feed the OPERATOR_INFO string written in onDestroy.
     */
    String mCityStr     = "上海";
    String mOperatorStr = "中国移动";
    String mBrandStr    = "全球通";
    @Override
    public void initData() {
        mContext = this;

        // Stored indexes are used directly as array positions below, so each must lie inside its
        // array. A missing province entry falls back to 24 and the others fall back to 0.
        mProvinceIndex = Helper.get(this, PROVINCE, 24);
        mCityIndex     = Helper.get(this, CITY, 0);
        mOperatorIndex = Helper.get(this, OPERATOR, 0);
        mBrandIndex    = Helper.get(this, BRAND, 0);
        mDateIndex     = Helper.get(this, DATE, 0);

        btn_province.setText(mContext.getResources().getStringArray(R.array.provinces)[mProvinceIndex]);
        // The city index is read against the stored province's array, which stays valid because
        // choosing a province also resets the stored city to 0.
        mCityStr = mContext.getResources().getStringArray(citys[mProvinceIndex])[mCityIndex];
        btn_city.setText(mCityStr);
        mOperatorStr = mContext.getResources().getStringArray(R.array.operators)[mOperatorIndex];
        btn_operator.setText(mOperatorStr);
        mBrandStr = mContext.getResources().getStringArray(brands[mOperatorIndex])[mBrandIndex];
        btn_brand.setText(mBrandStr);
        // Date index 0 shows the first entry of R.array.dates with the day suffix appended.
        btn_day_final.setText(mContext.getResources().getStringArray(R.array.dates)[mDateIndex]+"号");
        // When the caller sets the first-check extra, the save button gets its alternate label and
        // later reports a result code back.
        flag_first = getIntent().getBooleanExtra(TrafficManagerActivity.FIRST_CHECK,false);
        if(flag_first)
            btn_save.setText("保存并校准");
        else
            btn_save.setText("保存");
    }
    private boolean flag_first = false;//是否是首次校正来到此页面

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs only while the height is still -1. A result of 0 or less leaves the title bar
        // untouched, and a result of 0 also stops further attempts.
        if(-1 == mStatusBarHeight)
        {
            mStatusBarHeight = Helper.getStatusBarHeight(this);
            if(mStatusBarHeight > 0)
            {
                RelativeLayout rl_title = (RelativeLayout)findViewById(R.id.rl_title);
                ViewGroup.LayoutParams lp = rl_title.getLayoutParams();
                // Pushes the title bar below the status bar; the margin is applied only when the
                // layout params support margins.
                if(null != lp && lp instanceof ViewGroup.MarginLayoutParams)
                {
                    ((ViewGroup.MarginLayoutParams) lp).topMargin = mStatusBarHeight;
                    rl_title.setLayoutParams(lp);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {

        // Keeps the characters at positions 2 and 3 of the operator text, so that text needs at
        // least four characters for substring to succeed. The field itself is overwritten with the
        // short form.
        mOperatorStr = mOperatorStr.substring(2,4);
        // Selections were already persisted one by one as they were made, so this step only
        // records the combined text, whichever way the activity finishes.
        Helper.set(this, OPERATOR_INFO, mCityStr+"-"+mOperatorStr+"-"+mBrandStr);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_btn:
                finish();
                break;
            case R.id.btn_province:
                showDialog(DialogType.DIALOG_PROVINCE);
                break;
            case R.id.btn_city:
                showDialog(DialogType.DIALOG_CITY);
                break;
            case R.id.btn_operator:
                showDialog(DialogType.DIALOG_OPERATOR);
                break;
            case R.id.btn_brand:
                showDialog(DialogType.DIALOG_BRAND);
                break;
            case R.id.btn_day_final:
                showDialog(DialogType.DIALOG_DATE);
                break;
            case R.id.btn_save:
                // Only a first-check visit reports RESULTE_CODE to the caller. In both cases the
                // picks are already stored, so save just finishes.
                if(flag_first) {
                    setResult(TrafficManagerActivity.RESULTE_CODE);
                }
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Builds a fresh single-choice dialog for the given type with the current index preselected,
     * and keeps it in mDialog so the item listeners can dismiss it.
     */
    private void showDialog(DialogType dt)
    {
        AlertDialog.Builder builder = new  AlertDialog.Builder(this);
        switch(dt)
        {
            case DIALOG_PROVINCE:
                builder.setTitle(titles[0]);
                //设置单选框可点击，第二个参数为默认选中项
                builder.setSingleChoiceItems(R.array.provinces, mProvinceIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        btn_province.setText(mContext.getResources().getStringArray(R.array.provinces)[which]);
                        // A new province invalidates the old city index, because the new city
                        // array may be shorter. The city therefore falls back to the first entry,
                        // and both values are stored.
                        mCityStr = mContext.getResources().getStringArray(citys[which])[0];
                        btn_city.setText(mCityStr);
                        mProvinceIndex = which;
                        mCityIndex = 0;
                        Helper.set(mContext, PROVINCE, which);
                        Helper.set(mContext, CITY, 0);
                        mDialog.dismiss();
                    }
                });
                break;
            case DIALOG_CITY:
                builder.setTitle(titles[1]);
                //设置单选框可点击，第二个参数为默认选中项
                builder.setSingleChoiceItems(
                        citys[mProvinceIndex],
                        mCityIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Looks up the city in the current province's array, the same
                                // array the dialog was built from.
                                mCityStr = mContext.getResources().getStringArray(citys[mProvinceIndex])[which];
                                btn_city.setText(mCityStr);
                                mCityIndex = which;
                                Helper.set(mContext, CITY, which);
                                mDialog.dismiss();
                            }
                        });
                break;
            case DIALOG_OPERATOR:
                builder.setTitle(titles[2]);
                builder.setSingleChoiceItems(R.array.operators, mOperatorIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mOperatorStr = mContext.getResources().getStringArray(R.array.operators)[which];
                        btn_operator.setText(mOperatorStr);
                        // Brand lists differ per operator, so the brand resets to the first entry
                        // of the new operator's list and both indexes are stored.
                        mBrandStr = mContext.getResources().getStringArray(brands[which])[0];
                        btn_brand.setText(mBrandStr);
                        mOperatorIndex = which;
                        mBrandIndex = 0;
                        Helper.set(mContext, OPERATOR, which);
                        Helper.set(mContext, BRAND, 0);
                        mDialog.dismiss();
                    }
                });
                break;
            case DIALOG_BRAND:
                builder.setTitle(titles[3]);
                builder.setSingleChoiceItems(
                        brands[mOperatorIndex],
                        mBrandIndex,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Uses the current operator's brand array, the same array listed
                                // in the dialog.
                                mBrandStr = mContext.getResources().getStringArray(brands[mOperatorIndex])[which];
                                btn_brand.setText(mBrandStr);
                                mBrandIndex = which;
                                Helper.set(mContext, BRAND, which);
                                mDialog.dismiss();
                            }
                        });
                break;
            case DIALOG_DATE:
                builder.setTitle(titles[4]);
                builder.setSingleChoiceItems(R.array.dates, mDateIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        btn_day_final.setText(mContext.getResources().getStringArray(R.array.dates)[which]+"号");
                        mDateIndex = which;
                        // Passes the position plus one as the clear day: index 0 gives 1 and index
                        // 14 gives 15.
                        AdsTrafficStatistics.singleTrafficStatistics().setClearDay(mDateIndex + 1); // saves DATE too
                        mDialog.dismiss();
                    }
                });
                break;
            default:
                break;
        }


        // Cancel has an empty listener, so it only closes the dialog and leaves every index and
        // stored value unchanged.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // mDialog is assigned before show, so by the time any item is clicked it refers to this
        // dialog.
        mDialog = builder.create();
        mDialog.show();
    }

}

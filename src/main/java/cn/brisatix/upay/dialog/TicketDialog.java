/*
 * Shows a transaction receipt, with text fields from a string map and an optional signature
 * bitmap. Back and outside touches can't close it. It extends CustomDialog but overrides onCreate
 * without calling super, so the parent's layout and view setup never run; only the inherited
 * listener field is used. The constant keys name the map entries read in initView. The print
 * button is hidden, and the visible button, labelled with the OK string, calls onPosClick but
 * leaves the dialog open.
 */
package cn.brisatix.upay.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brisatix.upay.util.ResManager;
import cn.brisatix.upay.util.UIUtils;

import java.util.Map;

public class TicketDialog extends CustomDialog implements android.view.View.OnClickListener {
    /**
     * Map keys read in initView. MERCHANT_NO and SEARCH_NO are never read in this file, and a
     * missing key passes null to setText.
     */
    public static final String MERCHANT_NO = "merchant_no";
    public static final String DEVICE_NO = "device_no";
    public static final String AGENCY = "agency";
    public static final String VOUCHER_NO = "voucher_no";
    public static final String CARD_BANK = "card_bank";
    public static final String ORDER_TYPE = "order_type";
    public static final String TIME = "time";
    public static final String AUTH_NO = "auth_no";
    public static final String BATCH_NO = "batch_no";
    public static final String SEARCH_NO = "search_no";
    public static final String AMOUNT = "amount";
    public static final String ACCOUNT = "account";
    /**
     * The parent keeps its own private context and mRes, so this class holds separate copies.
     */
    private Context context;
    private Bitmap bitmap;
    private Map<String, String> map;
    private ResManager mRes ;

    public TicketDialog(Context context, Bitmap bitmap, Map<String, String> info) {
        // super(context) leaves the parent's style at STYLE_DEFAULT, but that style is never used
        // because the parent's onCreate is not called.
        super(context);
        this.bitmap = bitmap;
        this.context = context;
        this.map = info;
        mRes = new ResManager(context.getPackageName());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setCanceledOnTouchOutside(false);
        // With both cancel paths off, the dialog closes only through dismiss calls, from the print
        // branch or from listener code.
        this.setCancelable(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = LayoutInflater.from(this.context);
        boolean isPad = UIUtils.isPad(context);

        View view = inflater.inflate(mRes.getLayout(isPad ? "upay_dialog_ticket"
                : "upay_dialog_ticket_phone"), null);
        initView(view);
        setContentView(view);
        int windowWidth = UIUtils.getWindowWidth(context);
        int windowHeight = UIUtils.getWindowHeight(context);
        // The pad sizing matches CustomDialog. A window width of 540 trims the height from 580 to
        // 490 before dpToPx converts it.
        if (isPad) {
            int width = 450, height = 580;
            if (windowWidth < height) {
                height = windowWidth - 50;
            }
            getWindow().setLayout(UIUtils.dpToPx(width, context),
                    UIUtils.dpToPx(height, context));
        } else {
            // On a phone the window is a square on the shorter side, so a 1080 by 1920 window
            // gives 1080 by 1080.
            if(windowWidth> windowHeight) {
                getWindow().setLayout(windowHeight, windowHeight);
            }else {
                getWindow().setLayout(windowWidth, windowWidth);
            }
        }
        getWindow().setBackgroundDrawableResource(mRes.getColor("brisatix_upay_transparent"));
    }

    private void initView(View view) {

        TextView tv_merchant_no = (TextView) view.findViewById(mRes.getId("tv_merchant_no"));
        TextView tv_device_no = (TextView) view.findViewById(mRes.getId("tv_device_no"));
        TextView tv_agency = (TextView) view.findViewById(mRes.getId("tv_agency"));
        TextView tv_card_bank = (TextView) view.findViewById(mRes.getId("tv_card_bank"));
        TextView tv_order_type = (TextView) view.findViewById(mRes.getId("tv_order_type"));
        TextView tv_order_no = (TextView) view.findViewById(mRes.getId("tv_order_no"));
        TextView tv_time = (TextView) view.findViewById(mRes.getId("tv_time"));
        TextView tv_auth_no = (TextView) view.findViewById(mRes.getId("tv_auth_no"));
        TextView tv_batch_no = (TextView) view.findViewById(mRes.getId("tv_batch_no"));
        TextView tv_amount = (TextView) view.findViewById(mRes.getId("tv_amount"));
        ImageView img_signature = (ImageView) view.findViewById(mRes.getId("img_signature"));
        Button btnNotPrint = (Button) view.findViewById(mRes.getId("dialog_btn_no_print"));
        // getString gives a resource id, and setText resolves that id to the label text.
        btnNotPrint.setText(mRes.getString("brisatix_upay_text_ok"));
        btnNotPrint.setOnClickListener(this);
        Button btnPrint = (Button) view.findViewById(mRes.getId("dialog_btn_print"));
        btnPrint.setOnClickListener(this);
        // With the print button hidden, the print branch in onClick can't be reached from the UI.
        btnPrint.setVisibility(View.GONE);

        // The merchant-number view shows the ACCOUNT entry, and the order-number view below shows
        // VOUCHER_NO.
        tv_merchant_no.setText(map.get(ACCOUNT));
        tv_device_no.setText(map.get(DEVICE_NO));
        tv_agency.setText(map.get(AGENCY));
        tv_card_bank.setText(map.get(CARD_BANK));
        tv_order_no.setText(map.get(VOUCHER_NO));
        tv_order_type.setText(map.get(ORDER_TYPE));
        tv_time.setText(map.get(TIME));
        tv_batch_no.setText(map.get(BATCH_NO));
        tv_auth_no.setText(map.get(AUTH_NO));
        tv_amount.setText(map.get(AMOUNT));
        // A null bitmap leaves whatever image the layout defines.
        if (null != bitmap) {
            img_signature.setImageBitmap(bitmap);
        }
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        // This branch only notifies and does not dismiss, so the listener has to close the dialog,
        // since it can't be cancelled.
        if (id == mRes.getId("dialog_btn_no_print")) {
                if (null != listener) {
                    listener.onPosClick();
                }
        } else if (id == mRes.getId("dialog_btn_print")) {
            if (null != listener) {
                listener.onNegClick();
            }
            dismiss();
        }
    }

}

package plobalapps.android.baselib;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.normevo.store805.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import plobalapps.android.baselib.models.Banner;
import plobalapps.android.baselib.models.Product;
import plobalapps.android.baselib.utils.AppConfig;
import plobalapps.android.baselib.utils.DataManager;
import plobalapps.android.baselib.utils.ExceptionReporter;
import storeserver.StoreServer;

/**
 * Answers the screens' numbered requests (PROTOCOL.md): asks the store's server, updates
 * DataManager, then replies to the request's replyTo with the same what. Its handler runs on the
 * main looper.
 */
public class DataService extends Service {

    private static final String STATUS = "REQUEST_STATUS";

    private StoreServer server;
    private DataManager dataManager;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handleRequest(msg);
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();
        server = new StoreServer();
        AppConfig.current = new AppConfig(server.config());
        dataManager = DataManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private String key(int resId) {
        return getString(resId);
    }

    private void handleRequest(Message request) {
        Bundle data = request.getData();
        Messenger replyTo = request.replyTo;
        int what = request.what;
        Bundle reply = new Bundle();
        try {
            switch (what) {
                case 2:
                    dataManager.setSliders(banners(server.sliders()));
                    reply.putBoolean(STATUS, !DataManager.getSliders().isEmpty());
                    break;
                case 3:
                    dataManager.setBanners(banners(server.banners()));
                    reply.putBoolean(STATUS, !dataManager.getBanners().isEmpty());
                    break;
                case 11:
                    reply.putString("TAG", server.infoItems().toString());
                    reply.putBoolean(STATUS, true);
                    break;
                case 18:
                    putPage(reply, server.homeProducts(nextPage(data.getString("TAG"))));
                    break;
                case 29:
                    reply.putString(key(R.string.config), server.config().toString());
                    reply.putBoolean(STATUS, true);
                    break;
                case 38:
                    reply.putString("TAG", server.moreItems().toString());
                    reply.putBoolean(STATUS, true);
                    break;
                default:
                    reply.putBoolean(STATUS, false);
                    break;
            }
        } catch (Exception e) {
            new ExceptionReporter(this, e, key(R.string.app_id), key(R.string.api_key), getClass().getSimpleName()).execute();
            reply.putBoolean(STATUS, false);
        }
        send(replyTo, what, reply);
    }

    private void send(Messenger replyTo, int what, Bundle reply) {
        if (replyTo == null) {
            return;
        }
        Message message = Message.obtain(null, what);
        message.setData(reply);
        try {
            replyTo.send(message);
        } catch (RemoteException e) {
            new ExceptionReporter(this, e, key(R.string.app_id), key(R.string.api_key), getClass().getSimpleName()).execute();
        }
    }

    /**
     * The page after the cursor a screen sends back: "" or "0" means none served yet.
     */
    static int nextPage(String cursor) {
        return TextUtils.isEmpty(cursor) ? 1 : Integer.parseInt(cursor) + 1;
    }

    /**
     * A page of products: its list, end flag and cursor (the page served). The page after the last
     * one comes back empty with products_end, which is when the screens show their end text. A
     * first page with no products at all is a failure, so that no screen asks again for ever.
     */
    private void putPage(Bundle reply, JSONObject page) throws JSONException {
        ArrayList<Product> products = products(page.getJSONArray("products"));
        reply.putSerializable(key(R.string.product_list), products);
        reply.putBoolean("products_end", products.isEmpty());
        reply.putString("TAG", String.valueOf(page.getInt("page")));
        reply.putBoolean(STATUS, !products.isEmpty() || page.getInt("page") > 1);
    }

    private static ArrayList<Product> products(JSONArray array) throws JSONException {
        ArrayList<Product> products = new ArrayList<Product>();
        for (int i = 0; i < array.length(); i++) {
            products.add(new Product(array.getJSONObject(i)));
        }
        return products;
    }

    private static ArrayList<Banner> banners(JSONArray array) throws JSONException {
        ArrayList<Banner> banners = new ArrayList<Banner>();
        for (int i = 0; i < array.length(); i++) {
            banners.add(new Banner(array.getJSONObject(i)));
        }
        return banners;
    }
}

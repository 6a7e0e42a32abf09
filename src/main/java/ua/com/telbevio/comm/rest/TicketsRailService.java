/*
 * Sets up the RoboSpice Retrofit service that serves BookingService calls against a fixed server
 * URL. Its RestAdapter adds the API key and the app's language to every request as query
 * parameters.
 */
package ua.com.telbevio.comm.rest;

import com.octo.android.robospice.retrofit.RetrofitGsonSpiceService;

import app.settings.AppSettings;
import app.settings.PreferencesSettings;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

/**
 * Служба для доступа к API на Retrofit.
 */
public class TicketsRailService extends RetrofitGsonSpiceService {

    @Override
    public RestAdapter.Builder createRestAdapterBuilder() {
        // The language is read once, when the builder is created, and the interceptor captures
        // that value, so a later language change does not reach requests made through this
        // builder.
        final String languageCode =
                ((PreferencesSettings) AppSettings.getInstance().settings).language.languageCode;

        final RestAdapter.Builder builder = super.createRestAdapterBuilder();
        builder.setRequestInterceptor(new RequestInterceptor() {

            @Override
            public void intercept(RequestFacade request) {
                request.addQueryParam(TicketsConstants.PARAM_KEY, TicketsConstants.API_KEY);
                request.addQueryParam(TicketsConstants.PARAM_LANGUAGE, languageCode);
            }
        });
        return builder;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        addRetrofitInterface(BookingService.class);
    }


    @Override
    public String getServerUrl() {
        return "https://booking-api.example/rail";
    }
}

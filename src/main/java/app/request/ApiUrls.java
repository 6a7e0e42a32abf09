/*
 * Holds the fixed base addresses the requests use. The rail, payment and user services go over
 * https and back ApiRequest.ApiEndpoint, while the car schemes and error-message files are fetched
 * over plain http.
 */
package app.request;

import android.net.Uri;

public class ApiUrls {
	public static final Uri railApi = Uri.parse("https://booking.example/rail/");
	public static final Uri paymentApi = Uri.parse("https://booking.example/payment/");
	public static final Uri userPhp = Uri.parse("https://accounts.example/user.php");
	public static final Uri userApi = Uri.parse("https://booking.example/user/");

    public static final Uri schemesBase = Uri.parse("http://static.example/schemes/");
	public static final Uri rulesJson = Uri.parse("http://static.example/schemes/rules.json");
	public static final Uri errorMessagesJson = Uri.parse("http://static.example/errors/error_messages.json");
}

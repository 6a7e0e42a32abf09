/*
 * Turns a transactions response into a list of Transaction objects. newResult starts an empty
 * ArrayList, and TransactionHandler, registered right after <transaction />, appends one
 * Transaction per tag in document order.
 */
package app.booking2;

import java.util.ArrayList;
import java.util.List;

import app.time.DateUtils;
import app.xml.XmlParser;

public class TransactionsParser extends XmlParser {

	@Override
	public Object newResult() {
		return new ArrayList<>();
	}

	@Override
	public Handlers<List<Transaction>> createHandlers() {
		final TagBuilder<List<Transaction>> builder = new TagBuilder<>();
		builder.tag("<response>");
		builder.tag("<transactions>");
		builder.tag("<transaction />");
		builder.handler(new TransactionHandler());
		builder.tag("</transactions>");
		builder.tag("</response>");
		return builder.build();
	}

	private static class TransactionHandler implements TagHandler {

		@Override
		@SuppressWarnings({"ConstantConditions", "unchecked"})
		public boolean handle(PullTag node, Object result) {
			// The result is the ArrayList from newResult, hence the unchecked cast.
			final List<Transaction> list = (List<Transaction>) result;
			final Transaction transaction = new Transaction();
			final ParserTag tag = (ParserTag) node;
			transaction.id = tag.parser.getAttributeValue(null, "id");
			// Status and payment type never come out null, because their parse methods fall back
			// to UNKNOWN.
			transaction.status = Transaction.TransactionStatus.parse(tag.parser.getAttributeValue(null, "status"));
			transaction.service = tag.parser.getAttributeValue(null, "service");
			transaction.orderId = tag.parser.getAttributeValue(null, "order_id");
			// A missing amount gives Price.ZERO and a missing currency means UAH. A currency code
			// that names no Price.Currency constant throws IllegalArgumentException out of this
			// handler.
			transaction.amount = Price.parseWithCurrency(tag.parser.getAttributeValue(null, "amount"), tag.parser.getAttributeValue(null, "currency"));
			transaction.time = DateUtils.parse(tag.parser.getAttributeValue(null, "time"), "yyyy-MM-dd HH:mm:ss");
			transaction.paymentType = Transaction.PaymentType.parse(tag.parser.getAttributeValue(null, "payment_type"));
			transaction.error = tag.parser.getAttributeValue(null, "error");
			transaction.responseCode = tag.parser.getAttributeValue(null, "response_code");
			transaction.message = tag.parser.getAttributeValue(null, "message");
			list.add(transaction);
			return true;
		}
	}
}

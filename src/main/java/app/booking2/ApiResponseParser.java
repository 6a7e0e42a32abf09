/*
 * Picks one of two XML layouts from the endpoint's style and turns each error element into an
 * ApiError in a BaseModel's error list. Both parsers are shared static instances whose handlers
 * keep no state between calls. The response field is not filled here, and getErrors dereferences
 * it, so it has to be assigned before errors are read.
 */
package app.booking2;

import app.request.ApiRequest;
import app.request.StringResult;
import app.util.AppContainer;
import app.xml.ParserSpec;
import app.xml.XmlParser;
import app.xml.XmlParser.PullNode;
import app.xml.XmlParser.PullTag;
import app.xml.XmlParser.TagHandler;

import java.util.Collection;

/**
 * Chooses the parser from the endpoint's style and holds the parsed response together with the
 * raw result.
 */
public class ApiResponseParser {
    /**
     * Created once per class load and shared by every instance.
     */
    public static final ResultResponseParser RESULT_PARSER = new ResultResponseParser();
    public static final ErrorsResponseParser ERRORS_PARSER = new ErrorsResponseParser();

    public final StringResult result;

    public BaseModel response;
    public ParserSpec<BaseModel> parser;

    public ApiResponseParser(ApiRequest.ApiEndpoint apiMethod, StringResult result) {
        this.result = result;
        // Style 1 selects the RESULTS/ERRORS/ERROR layout; every other style value, including 0,
        // falls back to the response/result layout.
        parser = apiMethod.style == 1 ? ERRORS_PARSER : RESULT_PARSER;
    }

    public Collection<ApiError> getErrors() {
        return response.getErrors();
    }

    /**
     * Conversion is delegated entirely to AppContainer.toErrorInfo.
     */
    public final ApiError toApiError(Exception ex) {
        return AppContainer.toErrorInfo(ex);
    }

    static class ResultResponseParser extends XmlParser<BaseModel> {

        @Override
        public BaseModel newResult() {
            return new BaseModel();
        }

        @Override
        public Handlers<BaseModel> createHandlers() {
            TagBuilder<BaseModel> builder = new TagBuilder<>();
            // Expected layout is a response root wrapping one self-closing result element that
            // carries the status in attributes.
            builder.tag("<response>");
                builder.tag("<result />").handler(new ErrorParser());
            builder.tag("</response>");

            return builder.build();
        }
    }

    static class ErrorsResponseParser extends XmlParser<BaseModel> {
        @Override
        public BaseModel newResult() {
            return new BaseModel();
        }

        @Override
        public Handlers<BaseModel> createHandlers() {
            TagBuilder<BaseModel> builder = new TagBuilder<>();
            // Expected layout is RESULTS containing ERRORS, which holds any number of self-closing
            // ERROR elements.
            builder.tag("<RESULTS>");
                builder.tag("<ERRORS>");
                    builder.tag("<ERROR />").handler(new ErrorListParser());
                builder.tag("</ERRORS>");
            builder.tag("</RESULTS>");

            return builder.build();
        }
    }

    static class ErrorParser implements TagHandler<BaseModel> {

        @Override
        public boolean handle(PullTag tag, BaseModel response) {
            // Only a code other than "0" records an error. For example, code="12" description="Bad
            // date" adds ApiError("12", "0", null, "Bad date"), while code="0" adds nothing.
            String code = ((PullNode) tag).parser.getAttributeValue(null, "code");
            
            if (!code.equals("0")) {
                String desc = ((PullNode) tag).parser.getAttributeValue(null, "description");
                ApiError error = new ApiError(code, "0", null, desc);
                response.mErrors.add(error);
            }
            
            return true;
        }
    }

    static class ErrorListParser implements TagHandler<BaseModel> {

        @Override
        public boolean handle(PullTag tag, BaseModel response) {
            String code = ((PullNode) tag).parser.getAttributeValue(null, "code");
            // Every ERROR element adds an error, with no success check. A missing extended_code
            // becomes sub-code "0", and the description comes from the element's text rather than
            // from an attribute.
            String errorCode = ((PullNode) tag).parser.getAttributeValue(null, "extended_code");
            
            if (errorCode == null)
                errorCode = "0";
            
            String desc = ((PullNode) tag).readText();
            ApiError error = new ApiError(code, errorCode, null, desc);
            response.mErrors.add(error);

            return true;
        }
    }
}

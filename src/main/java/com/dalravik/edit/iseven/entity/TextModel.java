/*
 * Parses a JSON reply into Response, which holds a RequestId and an Error with a Code and a
 * Message. getGsonModel is the entry point and returns null rather than throwing when parsing
 * fails.
 */
package com.dalravik.edit.iseven.entity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Class description：json解析实体类
 */

public class TextModel {


    /**
     * The capitalized field names are the JSON keys Gson matches by default, so renaming a field
     * stops it from being filled.
     */
    private ResponseModel Response;


    public static TextModel getGsonModel(String json) {
        // An empty string returns null here, while a null json throws.
        if (json.isEmpty()) {
            return null;
        }
        TextModel model = null;
        try {
            // The TypeToken gives Gson the target type; any parse exception is printed and the
            // method returns null.
            model = new Gson().fromJson(json, new TypeToken<TextModel>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return model;
    }

    public ResponseModel getResponse() {
        return Response;
    }

    public void setResponse(ResponseModel response) {
        Response = response;
    }

    public static class ResponseModel {
        private ErrorModel Error;
        private String RequestId;


        public ErrorModel getError() {
            return Error;
        }


        public String getRequestId() {
            return RequestId;
        }

        public void setError(ErrorModel error) {
            Error = error;
        }

        public void setRequestId(String requestId) {
            RequestId = requestId;
        }

        public static class ErrorModel {
            private String Code;
            private String Message;

            public String getCode() {
                return Code;
            }

            public String getMessage() {
                return Message;
            }

            public void setCode(String code) {
                Code = code;
            }

            public void setMessage(String message) {
                Message = message;
            }
        }
    }
}

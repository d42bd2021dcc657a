/*
 * Looks up one package's suggested accept, reject and prompt values in a bundled XML asset and
 * returns them as strings in a Bundle. The pull parser streams through the asset until it reaches
 * a suggest_permission element whose pkg_name equals the requested package, or the end of the
 * document.
 */
package permission2;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import app.log.Logger2;

public class SuggestRecordReader {

    /**
     * Returns an empty Bundle when the package is not listed, the asset is missing or parsing
     * fails, so callers must handle absent keys. The values are the raw attribute strings, and a
     * missing attribute is stored as null under its key.
     */
    public static Bundle loadSuggestRecord(PermissionDatabaseHelper helper, Context context, String packageName) {
        Bundle countNumber = new Bundle();
        InputStream inputStream = null;
        AssetManager assetManager = context.getAssets();
        try {
            inputStream = assetManager.open("permission/smart_suggest_record");
            XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            pullParser.setInput(inputStreamReader);
            // Moves the parser to the root start tag before the loop. If the asset does not begin
            // with a tag, this throws and the empty Bundle is returned.
            pullParser.nextTag();
            while(true) {
                int eventType = pullParser.next();
                if (eventType == XmlPullParser.START_TAG && "suggest_permission".equalsIgnoreCase(pullParser.getName())) {
                    String thisPKG = pullParser.getAttributeValue(null, "pkg_name");
                    // TextUtils.equals treats two nulls as equal, so an element without pkg_name
                    // matches a null packageName. The first match wins, and any later element for
                    // the same package is ignored.
                    if (TextUtils.equals(thisPKG, packageName)) {
                        String accept = pullParser.getAttributeValue(null, "accept");
                        String reject = pullParser.getAttributeValue(null, "reject");
                        String prompt = pullParser.getAttributeValue(null, "prompt");
                        countNumber.putString("accept", accept);
                        countNumber.putString("reject", reject);
                        countNumber.putString("prompt", prompt);
                        break;
                    }
                }
                // Without this check the loop would never end for a package that is absent from
                // the asset.
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (Exception e) {
            Logger2.e(e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e1) {
                    Logger2.e(e1.getMessage());
                }
            }
        }
        return countNumber;
    }

}

/*
 * Pairs each agent state with the resource ids for its label string, lamp icon and color, for
 * display.
 */
package app.agent;

import android.graphics.drawable.Drawable;

import ua.com.telbevio.R;
import ua.com.telbevio.app.TelbevioApplication;

public interface AgentStatusHolder {

    AgentStatus getState();

    enum AgentStatus {
        SEARCHING(R.string.status_agent_searching, R.drawable.img_blue_lamp, R.color.agent_status_searching),
        FOUND(R.string.status_agent_found, R.drawable.img_green_lamp, R.color.agent_status_found),
        DISABLED(R.string.status_agent_disabled, R.drawable.img_red_lamp, R.color.agent_status_disabled),
        /**
         * ERROR reuses DISABLED's red lamp and color, and differs only in its text.
         */
        ERROR(R.string.status_agent_error, R.drawable.img_red_lamp, R.color.agent_status_disabled);

        public final int stringRes;
        public final int iconRes;
        public final int colorRes;

        AgentStatus(int stringRes, int iconRes, int colorRes) {
            this.stringRes = stringRes;
            this.iconRes = iconRes;
            this.colorRes = colorRes;
        }

        /**
         * Returns the color resource id, not a resolved color value.
         */
        public int getColor() {
            return this.colorRes;
        }

        /**
         * Loads the icon through the application instance's resources, so no Context argument is
         * needed.
         */
        public Drawable getDrawable() {
            return TelbevioApplication.instance.getResources().getDrawable(this.iconRes);
        }
    }
}

/*
 * Replaces the current-master view with one built from a new model, on the handler's thread. Each
 * updateUI posts work that disposes the previous factory and builds a new factory and view-switch
 * controller over the injected atlas cache. It then points the metadata receiver at the new
 * factory, fades out the first controller, initializes the new one and finally runs the caller's
 * callback. The posted work calls the first controller and the metadata receiver without null
 * checks, so their setters must run before the first update.
 */
package com.mirabex.tunekast3.polling;

import android.content.Context;
import android.widget.ViewSwitcher;

import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.controllers.ViewSwitchController;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MetadataChangedReceiver;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.name.Named;

public class CurrentMasterUIAdapter implements UIAdapter<CurrentMaster> {
    private Context context;
    private HandlerWrapper handlerWrapper;

    @Inject
    @Named("current_master")
    private AtlasCache currentMasterAtlasCache;

    private ViewSwitchController currentMasterController;
    private CurrentMasterFactory currentMasterFactory;

    private ViewSwitchController firstCurrentMasterController;
    private ViewSwitcher currentMasterViewSwitcher;

    private int mainLayoutWidth;

    private MetadataChangedReceiver metadataChangedReceiver;

    @Inject
    public CurrentMasterUIAdapter(Context context, HandlerWrapper handlerWrapper) {
        this.context = context;
        this.handlerWrapper = handlerWrapper;
    }

    @Override
    public void updateUI(final CurrentMaster data, final Runnable callback) {
        // Posted because callers such as the polling loop call this from timer or pool threads,
        // while all view work here goes through the handler.
        handlerWrapper.post(new Runnable() {

            @Override
            public void run() {
                LogFactory.get().i(CurrentMasterUIAdapter.class, "Updating UI. data = " + data.toString());
                // The factory from the previous update is disposed before its reference is
                // overwritten.
                if (currentMasterFactory != null) {
                    currentMasterFactory.dispose();
                }
                currentMasterFactory = new CurrentMasterFactory(context, data,
                        currentMasterAtlasCache, mainLayoutWidth);
                // Later metadata broadcasts then reach the factory that backs the visible view.
                metadataChangedReceiver.setCurrentMasterAccess(currentMasterFactory);
                LogFactory.get().i(CurrentMasterUIAdapter.class, "Updating UI. Factory created.");
                currentMasterController = new ViewSwitchController(
                        context, currentMasterViewSwitcher,
                        handlerWrapper, null,
                        currentMasterFactory, false);
                LogFactory.get().i(CurrentMasterUIAdapter.class, "Updating UI. Controller created.");

                // Steps run in this order: the old view fades out, the new controller initializes,
                // and only after its fade-in does the caller's callback run. For the polling loop,
                // that callback is what returns it to waiting.
                Runnable fadeOutListener = new Runnable() {

                    @Override
                    public void run() {
                        System.gc();
                        Runnable fadeInListener = new Runnable() {

                            @Override
                            public void run() {
                                callback.run();
                            }
                        };
                        currentMasterController.initilize(fadeInListener);
                    }
                };
                // Each update fades out the controller that was set through
                // setFirstCurrentMasterController, not the one built by the previous update.
                firstCurrentMasterController.clean(fadeOutListener);
            }
        });
    }

    public void setFirstCurrentMasterController(ViewSwitchController firstCurrentMasterController) {
        this.firstCurrentMasterController = firstCurrentMasterController;
    }

    public void setCurrentMasterViewSwitcher(ViewSwitcher currentMasterViewSwitcher) {
        this.currentMasterViewSwitcher = currentMasterViewSwitcher;
    }

    public void setMainLayoutWidth(int mainLayoutWidth) {
        this.mainLayoutWidth = mainLayoutWidth;
    }

    public void setMetadataChangedReceiver(MetadataChangedReceiver receiver) {
        metadataChangedReceiver = receiver;
    }
}

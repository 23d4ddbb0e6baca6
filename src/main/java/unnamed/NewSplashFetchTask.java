package unnamed;

/**
 * The splash fetch of the newer ad API (AppConfig.useNewSplashApi), which also returns the ads
 * of other ad networks ("adsfrom"):
 * {@code GET ad/splash-v2?width=&height=&since= -> {"splashes":[...]}} as SplashFetchTask.
 */
public class NewSplashFetchTask extends SplashFetchTask {
    public NewSplashFetchTask(TaskListener listener) {
        super(listener);
        path = "ad/splash-v2";
    }
}

/*
 * Plain AWT Component subclass that adds nothing to Component.
 */
import java.awt.Component;

class ServerComponent extends Component
{
  public ServerComponent()
  {
    super();
  }
}

# Logo sequence, then the music prompt, then the title menu.
func main
  toDraw()
  initImage(30, 1, "/ui/logo.png")
  initKSpriteX("/ui/logo.sprite", "/ui/logoanim.png")
  initLogo1("/ui/logo1.png")
  initLogo2("/ui/logo2.png")
  initLogo3("/ui/logo3.png")
  initDelay(8)
  initMusic("/music/title.mid")
  toMainMenu()
